package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.IndexedIterator;

/**
 * Yields positions from startIndex up to endIndex exclusive. With start 2 and end 5 over a to g it
 * yields c, d, e.
 */
public final class WindowIterator implements Iterator, IndexedIterator {
    public final Iterator iterator;
    /**
     * Counts every consumed element, including skipped ones.
     */
    public int position;
    public final SliceSpec bounds;

    public WindowIterator(SliceSpec bounds) {
        this.bounds = bounds;
        this.iterator = bounds.sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        while (position < bounds.startIndex && iterator.hasNext()) {
            iterator.next();
            position++;
        }
        return position < bounds.endIndex && iterator.hasNext();
    }

    @Override
    public final Object next() {
        // If the source is shorter than startIndex, next fails inside the source iterator.
        while (position < bounds.startIndex && iterator.hasNext()) {
            iterator.next();
            position++;
        }
        if (position >= bounds.endIndex) {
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
