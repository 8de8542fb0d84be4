/*
 * Puts a Map interface on androidx SimpleArrayMap storage, adding bulk key helpers, putAll and one
 * cached live values view. ValuesView and ArrayIterator work on it through its index methods.
 */
package arraymap;

import androidx.collection.SimpleArrayMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class ArrayMap extends SimpleArrayMap implements Map {

    public ValuesView values;

    public ArrayMap(int capacity) {
        super(capacity);
    }

    public final boolean containsAllKeys(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!super.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the size changed, so absent keys and keys repeated in collection do not
     * count as a change.
     */
    public final boolean removeAllKeys(Collection collection) {
        int count = size();
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            super.remove(it.next());
        }
        return count != size();
    }

    @Override
    public final void putAll(Map map) {
        int count = size();
        // Room for the current size plus every incoming entry is reserved once, before the puts;
        // keys already present are overwritten, so some of that room may stay unused.
        ensureCapacity(map.size() + count);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection values() {
        // The view is made on the first call, and the same instance is returned after that.
        ValuesView collection = values;
        if (collection == null) {
            collection = new ValuesView(this);
            values = collection;
        }
        return collection;
    }

    public ArrayMap() {
        super(0);
    }

    public ArrayMap(SimpleArrayMap source) {
        super(source);
    }

    // The value's first index, or -1 (the base class keeps its own lookup package-private).
    public final int indexOfValue(Object value) {
        for (int index = 0; index < size(); index++) {
            if (value == null ? valueAt(index) == null : value.equals(valueAt(index))) {
                return index;
            }
        }
        return -1;
    }
}
