/*
 * Walks an ArrayMap's keys or values, or an ArraySet's values, by index, and sends remove back to
 * the source. The size is taken once at construction and changed only by this iterator's own
 * remove.
 */
package arraymap;

import java.util.Iterator;
import java.util.NoSuchElementException;

import androidx.collection.ArraySet;

import kotlin.jvm.internal.markers.KMappedMarker;

public final class ArrayIterator implements Iterator, KMappedMarker {

    public int cursor;
    /**
     * 0 reads keys, 1 reads map values, and any other value reads ArraySet values.
     */
    public int kind;
    public Object source;
    public int size;
    public boolean canRemove;

    public ArrayIterator(int size) {
        this.size = size;
    }

    @Override
    public final boolean hasNext() {
        return cursor < size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int idx = cursor;
        Object result;
        switch (kind) {
            case 0:
                result = ((ArrayMap) source).keyAt(idx);
                break;
            case 1:
                result = ((ArrayMap) source).valueAt(idx);
                break;
            default:
                result = ((ArraySet) source).valueAt(idx);
                break;
        }
        cursor++;
        canRemove = true;
        return result;
    }

    @Override
    public final void remove() {
        if (!canRemove) {
            throw new IllegalStateException("Call next() before removing an element.");
        }
        // removeAt shifts later entries down one place, so the cursor steps back with them. For
        // example, with size 3 after two next() calls, cursor 2 becomes 1, index 1 is removed,
        // size becomes 2, and the next next() returns the entry that was at index 2.
        int idx = cursor - 1;
        cursor = idx;
        switch (kind) {
            case 0:
            case 1:
                ((ArrayMap) source).removeAt(idx);
                break;
            default:
                ((ArraySet) source).removeAt(idx);
                break;
        }
        size--;
        // Cleared so that two removes in a row throw, as Iterator requires.
        canRemove = false;
    }

    public ArrayIterator(ArraySet storage) {
        this(storage.size());
        this.kind = 2;
        this.source = storage;
    }

    public ArrayIterator(ArrayMap map, int kind) {
        this(map.size());
        this.kind = kind;
        this.source = map;
    }
}
