package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from each key to the list of values added under it, keys in insertion order unless the
 * given map orders them otherwise.
 */
public class MultiMap<K, V> extends AbstractMultiMap<K, V, List<V>> {

    public MultiMap() {
    }

    public MultiMap(Map<K, List<V>> map) {
        super(map);
    }

    protected Map<K, List<V>> getMapInstance() {
        return new LinkedHashMap<K, List<V>>();
    }

    protected List<V> getCollectionInstance() {
        return new ArrayList<V>();
    }
}
