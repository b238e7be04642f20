package com.evbevex.fisheye.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A threadsafe capacity-based fixed-size LRU Cache.  
 * <p>
 * When a key is retrieved, the cache is queried to see if that key's value exists and has not expired. This value, 
 * if present, is returned. If it has expired or does not exist at all, the user class must supply
 * a ValueFactory that can be asked to specifically "createValue" for that key, or to "update" the value if
 * possible/appropriate
 * <p>
 * If neither method can be used, the only alternative, of course, is to call expire() on that key, to force it 
 * to generate on the next get(). This way, the user class can "listen" to the specifics of a file repository and
 * expire nodes if the data has changed.
 */
public abstract class LRUCache<K, V> {

    public interface ValueFactory<K, V> {
        public V createValue() throws Exception;
        public void updateValue(K key, V value) throws Exception;
    }

    public interface CacheListener<K, V> {
        void removedValue(K key, V removed);
        void addedValue(K key, V added);
        void removedAll();
    }

    public static class ValueFactoryException extends Exception {
        private final Exception mE;

        public ValueFactoryException(Exception cause) {
            super(cause);
            mE = cause;
        }

        public Exception getException() {
            return mE;
        }
    }

    static class Node<V> {
        public V value;
    }

    /**
     * accessOrder is true, so get() moves an entry to the most-recent end and eviction removes the
     * least recently used entry.
     */
    public abstract class LRUMap<K,V>  extends LinkedHashMap<K, Node<LRUCacheReference<V>>> {

        private static final float DEFAULT_LOAD_FACTOR = 0.75f;

        private final int mMaxEntries;
        final CacheListener<K,V> mListener;

        public LRUMap(int maxEntries, CacheListener<K,V> listener) {
            super(maxEntries, DEFAULT_LOAD_FACTOR, true);
            mMaxEntries = maxEntries;
            mListener = listener;
        }

        protected boolean removeEldestEntry(
           Map.Entry<K, Node<LRUCacheReference<V>>> eldest)
        {
           // This runs after each insert. Once size passes mMaxEntries, the listener is told about
           // the eldest entry before it is dropped.
           boolean overflow = size() > mMaxEntries;
           if (mListener != null && overflow) {
               fireRemovedValue(eldest.getKey(), eldest.getValue());
           }
           return overflow;
        }

        /**
         * Only this method and put() report removals. A plain remove() is inherited and sends no
         * notification.
         */
        public Node<LRUCacheReference<V>> removeAndNotify(K key)
        {
           Node<LRUCacheReference<V>> value = super.remove(key);
           if (mListener != null && value != null) {
               fireRemovedValue(key, value);
           }
           return value;
        }

        abstract void fireRemovedValue(K key, Node<LRUCacheReference<V>> removed);

        public Node<LRUCacheReference<V>> put(K key, Node<LRUCacheReference<V>> value)
        {
           // Replacing a key reports the old node as removed.
           Node<LRUCacheReference<V>> previousValue = super.put(key, value);
           if (mListener != null && previousValue != null) {
               fireRemovedValue(key, previousValue);
           }
           return previousValue;
        }

        public void clear()
        {
           super.clear();
           if (mListener != null) {
               mListener.removedAll();
           }
        }

    }

    final LRUMap<K, V> mMap;

    /**
     * The map is built in the constructor, so getMap() runs before subclass fields are set.
     */
    LRUCache(int maxEntries, CacheListener<K, V> listener) {
        mMap = getMap(maxEntries, listener);
    }

    abstract LRUMap<K, V> getMap(int max, CacheListener<K, V> listener);

    /**
     * Get a value V for Key K from this cache.
     * If the value is not present in the cache (or has no specific value yet), then valueFactory.createValue will be
     * called to generate a default value.
     *
     * If the value is present but 'stale', then valueFactory.updateValue will be called to update the value it for the current time.
     * If updateValue cannot, or should not, perform this, OR if a completely new value should be created, then the user class must expire()
     * that Key, and re-call this method...then the createValue() method will be invoked.
     * @param key a new or old key whose value you need.
     * @param valueFactory the object to call to update or create the node data
     * @return a value from the cache
     */
    public V get(K key, ValueFactory<K, V> valueFactory) throws ValueFactoryException {
        Node<LRUCacheReference<V>> node;
        // The map lock is held only for lookup and insert. Values are built under a per-node lock,
        // so different keys build in parallel and callers of the same key wait.
        synchronized (mMap)
        {
            node = mMap.get(key);
            if (node == null) {
                node = new Node<LRUCacheReference<V>>();
                // A fresh node has a null value and already counts toward capacity, so it can
                // evict another entry.
                mMap.put(key, node);
            }
        }
        synchronized (node)
        {
            if (node.value == null) {
                return createValueForNode(key, node, valueFactory);
            } else {
                LRUCacheReference<V> ref = node.value;
                V currentVal = ref.get();
                // The reference can return null once its value is gone, and in that case the value
                // is rebuilt.
                if (currentVal == null) {
                    return createValueForNode(key, node, valueFactory);
                }
                else {
                    // updateValue runs on every hit, not only for stale values. The factory
                    // decides whether anything changes.
                    updateValueForNode(key, currentVal, valueFactory);
                    return currentVal;
                }
            }
        }
    }

    void updateValueForNode(K key, V currentVal, ValueFactory<K, V> valueFactory) throws ValueFactoryException {
        try {
            valueFactory.updateValue(key, currentVal);
        }
        catch (Exception e) {
            throw new ValueFactoryException(e);
        }
    }

    /**
     * Expire the node with key K
     * @param key a key of the cache whose node you wish to expire
     */
    public void expire(K key) {
        synchronized (mMap)
        {
            // A get() already holding the removed node still finishes, but its value is no longer
            // cached.
            mMap.removeAndNotify(key);
        }
    }

    public void expireAll() {
        synchronized (mMap) {
            mMap.clear();
        }
    }

    V createValueForNode(K key, Node<LRUCacheReference<V>> node, ValueFactory<K, V> valueFactory) throws ValueFactoryException {
        try
        {
            // If createValue throws, node.value stays null and the next get() retries.
            V val = valueFactory.createValue();
            node.value = getReference(val);
            fireAddedValue(val, key);
            return val;
        }
        catch (Exception e) {
            throw new ValueFactoryException(e);
        }
    }

    abstract LRUCacheReference<V> getReference(V val);

    void fireAddedValue(V val, K key) {
        // Null values are not reported. The listener runs under the node lock only, not the map
        // lock.
        if (mMap.mListener != null && val != null) {
            mMap.mListener.addedValue(key, val);
        }
    }

    interface LRUCacheReference<T> {
        T get();
    }
}
