/*
 * Applies a function lazily to each element of a sequence. Nothing is transformed until next is
 * called, and each call pulls one source element and maps it. hasNext defers to the source, and
 * removal is refused.
 */
package sequence;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class MappedIterator implements Iterator, KMappedMarker {
    public final Iterator inner;
    public final Function1 transformer;

    public MappedIterator(Sequence sequence, Function1 transformer) {
        this.transformer = transformer;
        // The source iterator is taken once, here, so each MappedIterator walks its own pass over
        // the sequence.
        this.inner = sequence.iterator();
    }

    @Override
    public final boolean hasNext() {
        return inner.hasNext();
    }

    @Override
    public final Object next() {
        return transformer.invoke(inner.next());
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
