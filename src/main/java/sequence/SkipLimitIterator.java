/*
 * Wraps a sequence's iterator either to skip its first elements or to cap how many it yields; the
 * constructor chosen decides which. Skipping is lazy: the first hasNext or next call discards up
 * to remaining elements. For example, skip 2 over a, b, c yields c, while limit 2 yields a and b,
 * after which hasNext is false.
 */
package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class SkipLimitIterator implements Iterator, KMappedMarker {
    // 0: skips the first elements; otherwise: yields at most that many elements
    public final int mode;
    public final Iterator iterator;
    public int remaining;

    public SkipLimitIterator(Sequence sequence, int count) {
        this.mode = 0;
        this.iterator = sequence.iterator();
        this.remaining = count;
    }

    /**
     * The marker's value is never read; it only selects this overload, which sets limit mode.
     */
    public SkipLimitIterator(Sequence sequence, int count, byte marker) {
        this.mode = 1;
        this.iterator = sequence.iterator();
        this.remaining = count;
    }

    @Override
    public final boolean hasNext() {
        if (mode == 0) {
            while (remaining > 0 && iterator.hasNext()) {
                iterator.next();
                remaining--;
            }
            return iterator.hasNext();
        }
        return remaining > 0 && iterator.hasNext();
    }

    @Override
    public final Object next() {
        if (mode == 0) {
            while (remaining > 0 && iterator.hasNext()) {
                iterator.next();
                remaining--;
            }
            // If the source is exhausted after skipping, this call throws from the source iterator
            // itself.
            return iterator.next();
        }
        if (remaining == 0) {
            throw new NoSuchElementException();
        }
        remaining--;
        return iterator.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
