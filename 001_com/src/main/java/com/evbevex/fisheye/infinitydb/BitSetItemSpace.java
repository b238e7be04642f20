/*
 * Exposes a SortedIntSet as a read-only _ItemSpace in which each item is a single long naming a
 * member of the set. exists and move both decode that long from the passed item and answer through
 * the set's get, nextSetBit and prevSetBit. Writes are refused with IOException.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EmptyItemSpace;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;

public class BitSetItemSpace extends _ItemSpace {

    /**
     * Taken once at class load from an _EmptyItemSpace and returned unchanged by getMaxItemLength.
     */
    private final static int maxItemLength;
    static {
        _EmptyItemSpace e = new _EmptyItemSpace();
        maxItemLength = e.getMaxItemLength();
    }

    private final SortedIntSet bs;
    public BitSetItemSpace(SortedIntSet bs) {
        this.bs = bs;
    }

    /**
     * An empty item is reported absent. Anything other than type code 7 at position 0, or data
     * after the end offset that skipLong reports, is rejected. The long is cast to int before the
     * lookup.
     */
    public boolean exists(_Cu cu) throws IOException {
        if(cu.length() == 0) return false;
        if(cu.typeAt(0) != 7) throw new IOException("expected a cursor with just a long");
        int pend = cu.skipLong(0);
        if(cu.length() > pend) throw new IOException("expected a cursor with just a long");
        int val = (int) cu.longAt(0);
        return bs.get(val);
    }

    /**
     * pl may be zero, or the full non-zero item length; in the second case existsCheck is set and
     * the result is computed without rewriting the passed item.
     */
    public int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException {
        boolean existsCheck = false;
        if(pl == cu.length() && pl > 0) existsCheck = true;
        else if(pl != 0) throw new IOException("protected length must be zero: " + pl);

        int val;
        boolean wasEmpty = false;
        if(cu.length() == 0) {
            wasEmpty = true;
            // Starting from an empty item, a forward move begins at 0 and a backward move at the
            // set's length.
            val = isForwards ? 0 : bs.length();
        }
        else {
            if(cu.typeAt(0) != 7) throw new IOException("expected a cursor with just a long");
            int pend = cu.skipLong(0);
            if(cu.length() > pend) throw new IOException("expected a cursor with just a long");
            val = (int) cu.longAt(0);
        }

        // Steps strictly past val when this is not a first move from a given item, or when val is
        // not in the set. Example with set {3,5}, forwards, item 3: with isFirst false,
        // nextSetBit(4) gives 5, the item becomes 5 and 0 is returned; with isFirst true the item
        // stays 3 and its length is returned.
        if(((isFirst == false) && (!wasEmpty)) || !bs.get(val)) {
            int next;
            if(isForwards) next = bs.nextSetBit(val + 1);
            else next = bs.prevSetBit(val - 1);

            // -1 means no member lies in that direction.
            if(next == -1) return -1;

            if (!existsCheck) {
                cu.setLength(0);
                cu.append(next);
            }
            return 0;
        }

        if(wasEmpty) {
            // the starting value itself is set
            if (!existsCheck) {
                cu.setLength(0);
                cu.append(val);
            }
            return 0;
        }
        // we're on the answer
        return cu.length();
    }

    /**
     * Both bounds ignore the two items: the max is the set's length and the min is 0.
     */
    public long getMaxDiff(_Cu cu1, _Cu cu2) throws IOException { return bs.length(); }
    public long getMinDiff(_Cu cu1, _Cu cu2) throws IOException { return 0; }

    public int getMaxItemLength() { return maxItemLength; }
    public void insert(_Cu cu) throws IOException { throw new IOException("ItemSpace not writable"); }
    public void delete(_Cu cu) throws IOException { throw new IOException("ItemSpace not writable"); }

}
