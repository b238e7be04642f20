package com.evbevex.fisheye.util;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A MultiMapList whose keys are kept sorted.
 */
public class SortedMultiMap<K, V> extends MultiMapList<K, V> {

    public SortedMultiMap() {
    }

    private SortedMultiMap(SortedMap<K, List<V>> map) {
        super(map);
    }

    protected Map<K, List<V>> getMapInstance() {
        return new TreeMap<K, List<V>>();
    }

    private SortedMap<K, List<V>> sortedMap() {
        return (SortedMap<K, List<V>>) mMap;
    }

    public K firstKey() {
        return sortedMap().firstKey();
    }

    public K lastKey() {
        return sortedMap().lastKey();
    }

    /**
     * A live view of the keys strictly less than toKey.
     */
    public SortedMultiMap<K, V> headMap(K toKey) {
        return new SortedMultiMap<K, V>(sortedMap().headMap(toKey));
    }
}
