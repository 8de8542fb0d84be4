/*
 * Gives a live Collection view over an ArrayMap's values. Reads, removals and clear go straight to
 * the map by index, while adds throw.
 */
package arraymap;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesView implements Collection {

    public final ArrayMap map;

    public ValuesView(ArrayMap map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object value) {
        // Matches by equals through indexOfValue, and null matches a null value.
        return this.map.indexOfValue(value) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!contains(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        // Kind 1 makes the iterator return values.
        return new ArrayIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object value) {
        // Only the first matching entry is removed, even if other entries hold an equal value.
        int index = map.indexOfValue(value);
        if (index >= 0) {
            map.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        int count = map.size();
        boolean modified = false;
        int index = 0;
        while (index < count) {
            // After removeAt the next entry moves into this index, so index steps back and count
            // drops to check it again; values a, b, b with b in collection remove index 1 twice
            // and leave just a.
            if (collection.contains(map.valueAt(index))) {
                map.removeAt(index);
                index--;
                count--;
                modified = true;
            }
            index++;
        }
        return modified;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        int count = map.size();
        boolean modified = false;
        int index = 0;
        while (index < count) {
            // Same shifting as removeAll, but removes the entries whose value is not in
            // collection.
            if (!collection.contains(map.valueAt(index))) {
                map.removeAt(index);
                index--;
                count--;
                modified = true;
            }
            index++;
        }
        return modified;
    }

    @Override
    public final int size() {
        return this.map.size();
    }

    @Override
    public final Object[] toArray() {
        int count = map.size();
        Object[] result = new Object[count];
        for (int index = 0; index < count; index++) {
            result[index] = map.valueAt(index);
        }
        return result;
    }

    @Override
    public final Object[] toArray(Object[] result) {
        int count = map.size();
        // A too-small array is replaced by a new one with the same component type and exactly
        // count slots, as the Collection contract requires.
        if (result.length < count) {
            result = (Object[]) Array.newInstance(result.getClass().getComponentType(), count);
        }
        for (int index = 0; index < count; index++) {
            result[index] = map.valueAt(index);
        }
        // A larger array gets null right after the last value; slots beyond that are left
        // unchanged.
        if (result.length > count) {
            result[count] = null;
        }
        return result;
    }
}
