// Stand-in for the host platform's local cache: a map that keeps at most a given number of entries,
// dropping the least recently used one when full.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> {

    private final Map<K, V> entries;

    public LRUCache(int capacity) {
        this.entries = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    public synchronized V get(K key) {
        return entries.get(key);
    }

    public synchronized void put(K key, V value) {
        entries.put(key, value);
    }
}
