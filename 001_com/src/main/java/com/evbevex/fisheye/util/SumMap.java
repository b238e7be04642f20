/*
 * Wraps a primitive-int fastutil map as a Map<K,Integer> and adds accumulation. addValue sums into
 * a key and drops any key whose total reaches zero, which lets getDifference subtract one map from
 * another and keep only the keys that differ. The factory methods choose a hash-backed or an
 * AVL-tree-backed store.
 */
package com.evbevex.fisheye.util;

import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class SumMap<K> implements Map<K, Integer> {
    /**
     * Every Map method delegates to this map, and addAllValues(SumMap) reads another instance's
     * field directly.
     */
    Object2IntMap<K> map;

    public SumMap(Object2IntMap<K> map) {
        this.map = map;
    }


    public Integer put(K key, Integer value) {
        return map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object o) {
        return map.containsKey(o);
    }

    public boolean containsValue(Object o) {
        return map.containsValue(o);
    }

    public Integer get(Object o) {
        return map.get(o);
    }

    public Integer remove(Object o) {
        return map.remove(o);
    }

    public void putAll(Map<? extends K, ? extends Integer> map) {
        this.map.putAll(map);
    }

    public void clear() {
        map.clear();
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    public Collection<Integer> values() {
        return map.values();
    }

    public Set<Map.Entry<K, Integer>> entrySet() {
        return map.entrySet();
    }

    public ObjectSet<Object2IntMap.Entry<K>> object2IntEntrySet() {
        return map.object2IntEntrySet();
    }

    /**
     * A missing key reads as the fastutil default return value, which is 0 unless it is changed.
     * For example, with a key at 3, adding -3 removes the key and adding 2 stores 5. Adding 0 does
     * nothing, so this path never stores a zero.
     */
    public void addValue(K key, int value) {
        if (value != 0) {
            int oldValue = map.getInt(key);
            if (value + oldValue == 0) {
                map.remove(key);
            } else {
                map.put(key, value + oldValue);
            }
        }
    }

    public void addAllValues(Object2IntMap<K> map) {
        for (Object2IntMap.Entry<K> entry : map.object2IntEntrySet()) {
            addValue(entry.getKey(), entry.getIntValue());
        }
    }

    public void addAllValues(SumMap<K> map) {
        addAllValues(map.map);
    }

    /**
     * Uses int addition, so a total beyond Integer.MAX_VALUE wraps around.
     */
    public int getTotal() {

        int total = 0;
        for (int lines : map.values()) {
            total += lines;
        }
        return total;
    }

    public String toString() {
        return map.toString();
    }

    /**
     * Returns a hash-backed map holding value under key, or an empty map when value is 0, because
     * addValue skips zero.
     */
    public static <K> SumMap<K> getInstance(K key, int value) {
        SumMap<K> map = getInstance(key);
        map.addValue(key, value);
        return map;
    }

    public int getInt(K key) {
        return map.getInt(key);
    }

    public static <K> SumMap<K> getInstance(K type) {
        return new SumMap<K>(new Object2IntOpenHashMap<K>());
    }

    public static <K> SumMap<K> getInstance() {
        return new SumMap<K>(new Object2IntOpenHashMap<K>());
    }

    /**
     * Backed by an AVL tree, so keys iterate in their natural order.
     */
    public static <K> SumMap<K> getTreeInstance(K type) {
        return new SumMap<K>(new Object2IntAVLTreeMap<K>());
    }

    /**
     * The result is map1 minus map2 per key. For example, {a=5,b=2} minus {a=5,c=1} gives
     * {b=2,c=-1}. A null argument counts as empty, and the result is hash-backed whatever the
     * inputs use.
     */
    public static <K> SumMap<K> getDifference(SumMap<K> map1, SumMap<K> map2) {
        SumMap<K> map = getInstance();
        if (map1 != null) {
            map.addAllValues(map1.map);
        }
        if (map2 == null) return map;
        for (Object2IntMap.Entry<K> i : map2.object2IntEntrySet()) {
            map.addValue(i.getKey(), -(i.getIntValue()));
        }
        return map;
    }
}
