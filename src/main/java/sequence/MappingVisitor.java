/*
 * Abstract type with one method taking a key and a two-argument function.
 */
package sequence;

import kotlin.jvm.functions.Function2;

public abstract class MappingVisitor {
    public abstract void applyTo(Object key, Function2 visitor);
}
