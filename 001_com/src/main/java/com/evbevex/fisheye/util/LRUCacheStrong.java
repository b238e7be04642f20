package com.evbevex.fisheye.util;

/**
 * An LRUCache that holds its values by strong references: a value stays until the entry is
 * evicted or expired.
 */
public class LRUCacheStrong<K, V> extends LRUCache<K, V> {

    public LRUCacheStrong(int maxEntries, CacheListener<K, V> listener) {
        super(maxEntries, listener);
    }

    LRUMap<K, V> getMap(int max, CacheListener<K, V> listener) {
        return new LRUMap<K, V>(max, listener) {
            void fireRemovedValue(K key, Node<LRUCacheReference<V>> removed) {
                if (removed.value != null) {
                    mListener.removedValue(key, removed.value.get());
                }
            }
        };
    }

    LRUCacheReference<V> getReference(final V val) {
        return new LRUCacheReference<V>() {
            public V get() {
                return val;
            }
        };
    }
}
