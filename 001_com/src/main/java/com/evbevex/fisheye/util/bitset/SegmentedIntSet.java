package com.evbevex.fisheye.util.bitset;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An implementation of SortedIntSet which combines a hashmap of 8192 bit {@link BiDiBitSet} instances which allows for
 * quick search of integers while covering sparse ranges well.<p>
 * <p/>
 * So, 'segments' of integers are represented by a BitSet instance of 2^13 (8192) bits, where the high order bits of
 * the index select the segment, and the remainder is used as an offset within the BitSet.<br>
 * The segments are stored in a hashmap so that if a range is sparsely populated, only segments that have bits are
 * allocated and stored, as opposed to a straight bitset which would allocate storage for every index up to the
 * highest bit that was set.
 */
public class SegmentedIntSet implements SortedIntSet {

    /**
     * the bitset size of a segment 2^13 = 8192 (1kb)
     */
    static final int SEGMENT_BITSIZE = 1 << 13;

    /**
     * the high order bitmask for a segment
     */
    static final int SEGMENT_HIMASK = ~(SEGMENT_BITSIZE - 1);

    /**
     * a hashmap of segments made up of 1kb BitSets, keyed by the index masked with SEGMENT_HIMASK
     */
    private final Int2ObjectMap<BiDiBitSet> segments = new Int2ObjectOpenHashMap<BiDiBitSet>();

    /**
     * a sorted set of the keys in the segments map
     */
    private final TreeSet<Integer> segmentKeys = new TreeSet<Integer>();

    /**
     * Looks up the segment holding idx. An absent segment means none of its 8192 indexes has ever
     * been set, so the answer is false.
     */
    public boolean get(int idx) {
        // The low 13 bits are cleared to get the segment base. For example, idx 10000 gives
        // segment 8192 and offset 1808.
        int segment = idx & SEGMENT_HIMASK; // 8192 bit segments
        BiDiBitSet bs = segments.get(segment);
        if (bs == null) {
            return false;
        }
        // This offset is always in 0..8191, because only the low 13 bits remain.
        int idxOffset = (idx - segment);
        return bs.get(idxOffset);
    }

    /**
     * Segments are created lazily on the first set. segmentKeys must gain the same key as
     * segments, because nextSetBit, prevSetBit and length navigate only through segmentKeys.
     */
    public void set(int idx) {
        int segment = idx & SEGMENT_HIMASK; // 8192 bit segments
        BiDiBitSet bs = segments.get(segment);
        if (bs == null) {
            bs = new BiDiBitSet(SEGMENT_BITSIZE);
            segments.put(segment, bs);
            segmentKeys.add(segment);
        }
        int idxOffset = (idx - segment);
        bs.set(idxOffset);
    }

    /**
     * Clearing never removes a segment, even one that becomes empty. Its key stays in segmentKeys
     * and the searches simply find no bit there and move on.
     */
    public void clear(int idx) {
        int segment = idx & SEGMENT_HIMASK; // 8192 bit segments
        BiDiBitSet bs = segments.get(segment);
        if (bs != null) {
            int idxOffset = (idx - segment);
            bs.clear(idxOffset);
        }
    }

    /**
     * Returns the index of the first bit that is set to <code>true</code>
     * that occurs on or after the specified starting index at <code>idx</code>.<br>
     * If no such bit exists then -1 is returned.
     * <p/>
     * To iterate over the <code>true</code> bits in a <code>BitSet</code>,
     * use the following loop:
     * <p/>
     * <pre>
     * for (int i = bs.nextSetBit(0); i &gt;= 0; i = bs.nextSetBit(i+1)) {
     * // operate on index i
     * }
     * </pre>
     *
     * @param idx the index to start checking from (inclusive).
     * @return the index of the next bit that is set to <code>true</code>
     *         that occurs on or after the specified starting index,
     *         <code>-1</code> iff there is no such bit.
     */
    public int nextSetBit(int idx) {
        // Only the first segment is searched from the caller's offset. Later segments are searched
        // from offset 0.
        int segment = idx & SEGMENT_HIMASK; // 8192 bit segments
        int idxOffset = (idx - segment);
        do {
            BiDiBitSet bs = segments.get(segment);
            if (bs != null) {
                int nextOffset = bs.nextSetBit(idxOffset);
                if (nextOffset != -1) {
                    // The segment base is added back to turn an in-segment offset into a full
                    // index.
                    return nextOffset + segment;
                }
            }
            // The sorted key set jumps straight to the next allocated segment, so a sparse gap
            // costs one lookup rather than one per 8192 indexes.
            segment = nextSegment(segment);
            idxOffset = 0;
        } while (segment != -1);
        return -1;
    }

    /**
     * Returns the index of the first bit that is set to <code>true</code>
     * that occurs on or before the specified starting index at <code>idx</code>.<br>
     * If no such bit exists then -1 is returned.
     * <p/>
     * To iterate backwards over the <code>true</code> bits in a <code>BitSet</code>,
     * use the following loop:
     * <p/>
     * <pre>
     * for (int i = bs.length(); (i = bs.prevSetBit(i-1)) &gt;= 0; ) {
     * // operate on index i
     * }
     * </pre>
     *
     * @param idx the index to start checking from (inclusive).
     * @return the index of the next bit that is set to <code>true</code>
     *         that occurs on or before the specified starting index,
     *         <code>-1</code> iff there is no such bit.
     */
    public int prevSetBit(int idx) {
        int segment = idx & SEGMENT_HIMASK; // 8192 bit segments
        int idxOffset = (idx - segment);
        do {
            BiDiBitSet bs = segments.get(segment);
            if (bs != null) {
                int prevOffset = bs.prevSetBit(idxOffset);
                if (prevOffset != -1) {
                    return prevOffset + segment;
                }
            }
            segment = prevSegment(segment);
            // Later segments are searched from 8192, one past the last offset 8191, so the whole
            // segment is covered.
            idxOffset = SEGMENT_BITSIZE; // start from far end high index of set
        } while (segment != -1);
        return -1;
    }

    public int length() {
        // Keys are multiples of 8192, so Integer.MAX_VALUE is never a key. The exclusive headSet
        // therefore yields the highest allocated segment.
        int segment = prevSegment(Integer.MAX_VALUE); // last key
        while (segment != -1) {
            BiDiBitSet bs = segments.get(segment);
            int segmentLength = bs.length();
            if (segmentLength > 0) {
                // The in-segment length is offset by the segment base. For example, a segment at 8192
                // whose length is 9 gives 8201.
                return segmentLength + segment;
            }
            segment = prevSegment(segment);
        }
        return 0;
    }

    /**
     * Every allocated segment is counted. Segments emptied by clear contribute 0.
     */
    public int cardinality() {
        int count = 0;
        for (BiDiBitSet bs : segments.values()) {
            count += bs.cardinality();
        }
        return count;
    }

    private int nextSegment(int segment) {
        // segment + 1 makes the search strictly after the current key. The largest possible key is
        // 2147475456, so the +1 cannot overflow.
        SortedSet<Integer> nextSet = segmentKeys.tailSet(segment + 1);
        if (nextSet.isEmpty()) {
            return -1;
        } else {
            Integer next = nextSet.first();
            return next;
        }
    }

    private int prevSegment(int segment) {
        // headSet is exclusive, so this returns the nearest key strictly below segment.
        SortedSet<Integer> prevSet = segmentKeys.headSet(segment);
        if (prevSet.isEmpty()) {
            return -1;
        } else {
            Integer prev = prevSet.last();
            return prev;
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        String separator = "";
        buffer.append('{');
        // Iteration starts at 0, so only non-negative indexes are listed.
        for (int i = nextSetBit(0); i >= 0; i = nextSetBit(i + 1)) {
            buffer.append(separator);
            separator = ", ";
            buffer.append(i);
        }
        buffer.append('}');
        return buffer.toString();
    }
}
