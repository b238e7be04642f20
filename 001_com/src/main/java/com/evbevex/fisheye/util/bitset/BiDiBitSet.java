package com.evbevex.fisheye.util.bitset;

import java.util.BitSet;

/**
 * A BitSet that can also be searched backwards.
 */
public class BiDiBitSet extends BitSet {

    public BiDiBitSet(int nbits) {
        super(nbits);
    }

    /**
     * The highest set bit at or before idx, -1 if none.
     */
    public int prevSetBit(int idx) {
        return idx < 0 ? -1 : previousSetBit(idx);
    }
}
