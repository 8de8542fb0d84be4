/*
 * Adapts a sequence to Iterable so it works in for-each loops; each iterator call asks the source
 * for its iterator.
 */
package sequence;

import java.util.Iterator;

import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class SequenceIterable implements Iterable, KMappedMarker {
    public final Sequence source;

    public SequenceIterable(Sequence source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return source.iterator();
    }
}
