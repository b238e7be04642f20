package com.evbevex.fisheye.rep;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectRBTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

/**
 * The revisions a scanner has fetched but not yet processed, in revision order.
 */
public class RevListCache<V> {

    private final Long2ObjectSortedMap<V> revisions = new Long2ObjectRBTreeMap<V>();

    public void add(Long2ObjectMap<V> entries) {
        revisions.putAll(entries);
    }

    public boolean isEmpty() {
        return revisions.isEmpty();
    }

    /**
     * -1 when empty.
     */
    public long getStartRevision() {
        return revisions.isEmpty() ? -1 : revisions.firstLongKey();
    }

    /**
     * -1 when empty.
     */
    public long getEndRevision() {
        return revisions.isEmpty() ? -1 : revisions.lastLongKey();
    }

    /**
     * The last revision of the next block of at most blockSize revisions.
     */
    public long getBlockEnd(long blockSize) {
        long end = -1;
        long n = 0;
        for (long rev : revisions.keySet()) {
            if (n++ >= blockSize) {
                break;
            }
            end = rev;
        }
        return end;
    }

    /**
     * Drops every revision below the given one.
     */
    public void removeUpto(long revision) {
        revisions.headMap(revision).clear();
    }

    public Long2ObjectSortedMap<V> getRevisions() {
        return revisions;
    }
}
