package sequence;

import java.util.Iterator;

import iterators.SequenceIterator;
import markers.IndexedIterator;
import sources.SequenceSource;

public final class SequenceIterable implements Iterable, IndexedIterator {
    public final SequenceSource source;

    public SequenceIterable(SequenceSource source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new SequenceIterator(source);
    }
}
