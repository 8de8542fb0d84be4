/*
 * Yields the elements at positions startIndex up to, but not including, endIndex of a sequence.
 * The earlier elements are discarded lazily on the first hasNext or next call. For example, start
 * 2 and end 4 over a, b, c, d, e yields c and d. A source shorter than startIndex yields nothing.
 */
package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class WindowIterator implements Iterator, KMappedMarker {
    public final Iterator iterator;
    /**
     * Index of the next source element, starting at 0; it counts skipped and yielded elements
     * alike.
     */
    public int position;
    public final int startIndex;
    public final int endIndex;

    public WindowIterator(Sequence sequence, int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.iterator = sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        while (position < startIndex && iterator.hasNext()) {
            iterator.next();
            position++;
        }
        return position < endIndex && iterator.hasNext();
    }

    @Override
    public final Object next() {
        while (position < startIndex && iterator.hasNext()) {
            iterator.next();
            position++;
        }
        if (position >= endIndex) {
            throw new NoSuchElementException();
        }
        position++;
        return iterator.next();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
