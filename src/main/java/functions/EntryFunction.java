package functions;

import java.util.function.Function;

import app.dispatch.ExcludedAppEntry;

/**
 * Sort key of the split-tunnel app list (TaskRunnable case 25): kind 2, the entry's label.
 */
public final class EntryFunction implements Function<Object, Object> {
    public final int kind;

    public EntryFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object entry) {
        return ((ExcludedAppEntry) entry).label;
    }
}
