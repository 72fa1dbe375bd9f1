/* Stand-in for the support library's small array map, handing on to android.util.ArrayMap. */
package android.support.v4.a;

import android.util.ArrayMap;

public class a<K, V> {

    private final ArrayMap<K, V> map;

    public a() {
        map = new ArrayMap<>();
    }

    public a(int capacity) {
        map = new ArrayMap<>(capacity);
    }

    public int size() {
        return map.size();
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V remove(Object key) {
        return map.remove(key);
    }

    /** The value at an index. */
    public V i(int index) {
        return map.valueAt(index);
    }

    /** Removes the entry at an index and returns its value. */
    public V k(int index) {
        return map.removeAt(index);
    }
}
