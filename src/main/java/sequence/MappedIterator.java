package sequence;

import java.util.Iterator;

import markers.IndexedIterator;

/**
 * Maps lazily: the transformer runs on every next call and results are not cached.
 */
public final class MappedIterator implements Iterator, IndexedIterator {
    public final Iterator inner;
    public final MapSpec mapper;

    public MappedIterator(MapSpec mapper) {
        this.mapper = mapper;
        this.inner = mapper.sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        // Delegates directly, so mapping never filters or adds elements.
        return inner.hasNext();
    }

    @Override
    public final Object next() {
        return mapper.transformer.invoke(inner.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
