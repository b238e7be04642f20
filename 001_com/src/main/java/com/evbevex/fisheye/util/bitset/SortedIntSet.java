package com.evbevex.fisheye.util.bitset;

/**
 * A set of non-negative ints that can be walked in order both ways.
 */
public interface SortedIntSet {

    boolean get(int idx);

    void set(int idx);

    void clear(int idx);

    /**
     * The lowest member at or after idx, -1 if none.
     */
    int nextSetBit(int idx);

    /**
     * The highest member at or before idx, -1 if none.
     */
    int prevSetBit(int idx);

    /**
     * One more than the highest member, 0 when empty.
     */
    int length();

    int cardinality();
}
