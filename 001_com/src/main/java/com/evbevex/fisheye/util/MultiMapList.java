package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiMapList<K, V> extends AbstractMultiMap<K, V, List<V>> {

    public MultiMapList() {
    }

    public MultiMapList(Map<K, List<V>> map) {
        super(map);
    }

    protected Map<K, List<V>> getMapInstance() {
        return new HashMap<K, List<V>>();
    }

    protected List<V> getCollectionInstance() {
        return new ArrayList<V>();
    }

    public List<V> getList(K key) {
        return get(key);
    }

    /**
     * The first value added under the key, or null.
     */
    public V getFirst(K key) {
        List<V> l = get(key);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    /**
     * The last value added under the key, or null.
     */
    public V getLast(K key) {
        List<V> l = get(key);
        return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
    }
}
