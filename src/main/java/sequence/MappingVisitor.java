package sequence;

import functions.BinaryFunction;

/**
 * Subclasses decide how the visitor is applied to the given key.
 */
public abstract class MappingVisitor {
    public abstract void applyTo(Object key, BinaryFunction visitor);
}
