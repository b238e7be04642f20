/*
 * Maps each key to a collection of values, and subclasses choose the concrete map and collection
 * types through the two factory methods. A key's collection is created the first time a value is
 * added for it. Iteration, values and size walk the collections in the backing map's order.
 */
package com.evbevex.fisheye.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

public abstract class AbstractMultiMap<K, V, C extends Collection<V>> implements Iterable<V> {

  protected final Map<K, C> mMap;

  public AbstractMultiMap(Map<K, C> map) {
    this.mMap = map;
  }

  public AbstractMultiMap() {
    this.mMap = getMapInstance();
  }

  protected abstract Map<K, C> getMapInstance();

  protected abstract C getCollectionInstance();

  /**
   * Returns the stored collection itself, or null when the key has no entry.
   */
  public C get(K key) {
    return mMap.get(key);
  }

  public Map<K, C> map() {
    return mMap;
  }

  public Set<K> keySet() {
    return mMap.keySet();
  }

  public void add(K key, V value) {
    C l = getOrCreateCollection(key);
    l.add(value);
  }

  public C remove(K key) {
    return mMap.remove(key);
  }

  /**
   * Adds exactly one value per entry, appending to any collection the key already has.
   */
  public void addAll(Map<K, V> totals) {
    for (Map.Entry<K,V> e : totals.entrySet()) {
      add(e.getKey(), e.getValue()); 
    }
  }

  public void addAll(K key, Collection<V> values) {
    C l = getOrCreateCollection(key);
    l.addAll(values);
  }

  /**
   * Creates and stores an empty collection the first time a key is seen, so later adds for that
   * key share the same collection.
   */
  private C getOrCreateCollection(K key) {
    C l = mMap.get(key);
    if (l == null) {
      l = getCollectionInstance();
      mMap.put(key, l);
    }
    return l;
  }

  public boolean isEmpty() {
    return mMap.isEmpty();
  }

  public Iterator<V> iterator() {
    return new Iterator<V>() {
      Iterator<C> mapIterator = mMap.values().iterator();
      Iterator<V> listIterator;

      public boolean hasNext() {
        if (listIterator != null && listIterator.hasNext()) {
          return true;
        }
        // Moves on to the next collection until one has elements, so an empty collection left
        // under a key does not end iteration early.
        while (mapIterator.hasNext()) {
          C nextList = mapIterator.next();
          listIterator = nextList.iterator();
          if (listIterator.hasNext()) {
            return true;
          }
        }
        return false;
      }

      public V next() {
        if (hasNext())
          return listIterator.next();
        throw new NoSuchElementException();
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  public boolean containsKey(K key) {
    return mMap.containsKey(key);
  }

  /**
   * Copies every value into a new list, in the same order the iterator yields them.
   */
  public Collection<V> values() {
    Collection<V> values = new ArrayList<V>();
    for (V value : this) {
      values.add(value);
    }
    return values;
  }

  /**
   * Counts values, not keys: a key holding three values adds three.
   */
  public int size() {
    int size = 0;
    for (C list : mMap.values()) {
      size += list.size();
    }
    return size;
  }

  public Set<Map.Entry<K, C>> entrySet() {
    return mMap.entrySet();
  }

  public String toString() {
    return mMap.toString();
  }
}
