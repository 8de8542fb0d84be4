package sequence;

import kotlin.sequences.Sequence;

/**
 * Lazy slicing: drop skips the first n elements, take keeps at most n.
 */
public interface SliceableSequence extends Sequence {
    Sequence drop(int n);

    Sequence take(int n);
}
