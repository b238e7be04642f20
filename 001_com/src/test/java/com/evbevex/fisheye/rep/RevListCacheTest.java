/*
 * Adds an unordered map of revisions to a RevListCache and checks that start and end become the
 * lowest and highest revision, that getBlockEnd counts only the revisions present, and that
 * removeUpto drops everything below its bound. An empty cache reports -1 for both ends.
 */
package com.evbevex.fisheye.rep;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RevListCacheTest {

    @Test
    public void blocksAreCutInRevisionOrderAndConsumed() {
        RevListCache<String> cache = new RevListCache<String>();
        assertEquals(-1, cache.getStartRevision());
        assertEquals(-1, cache.getEndRevision());
        Long2ObjectOpenHashMap<String> revs = new Long2ObjectOpenHashMap<String>();
        for (long r : new long[]{7, 3, 12, 5}) {
            revs.put(r, "r" + r);
        }
        cache.add(revs);
        assertEquals(3, cache.getStartRevision());
        assertEquals(12, cache.getEndRevision());
        // gaps in the numbering do not count towards the block size
        assertEquals(7, cache.getBlockEnd(3));
        // A size larger than the number of revisions ends the block at the last revision.
        assertEquals(12, cache.getBlockEnd(100));
        // The bound is exclusive: 8 removes 3, 5 and 7, and 12 stays.
        cache.removeUpto(7 + 1);
        assertEquals(12, cache.getStartRevision());
        cache.removeUpto(13);
        assertTrue(cache.isEmpty());
    }
}
