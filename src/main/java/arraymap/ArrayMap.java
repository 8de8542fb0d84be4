package arraymap;

import androidx.datastore.preferences.protobuf.c1_2;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class ArrayMap extends ArrayBase implements Map {

    /**
     * The three views are created on first use and then reused, so every call returns the same
     * instance.
     */
    public KeySetView keySet;
    public c1_2 entrySet;
    public ValuesView values;

    public ArrayMap(int i) {
        super(i);
    }

    @Override
    public final Set entrySet() {
        c1_2 entries = entrySet;
        if (entries == null) {
            entries = new c1_2(this, 6);
            entrySet = entries;
        }
        return entries;
    }

    public final boolean containsAllKeys(Collection collection) {
        // An empty collection returns true.
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            if (!super.containsKey(it.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Set keySet() {
        KeySetView keySetView = keySet;
        if (keySetView == null) {
            keySetView = new KeySetView(this);
            keySet = keySetView;
        }
        return keySetView;
    }

    public final boolean removeAllKeys(Collection collection) {
        int count = this.size;
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            super.remove(it.next());
        }
        // True only if at least one key was present and removed.
        return count != this.size;
    }

    @Override
    public final void putAll(Map map) {
        int count = this.size;
        // Reserves room for the worst case where no key overlaps. Duplicate keys overwrite values,
        // so the map may end up smaller than reserved.
        ensureCapacity(map.size() + count);
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public final Collection values() {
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

    public ArrayMap(ArrayBase source) {
        super(source);
    }
}
