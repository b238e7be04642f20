package com.evbevex.fisheye.diff;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/**
 * The two sides of a diff as lists of element hashes. Ignored elements are left out before
 * diffing (indexes are remapped to the original ones afterwards). When the hashes are not exact,
 * equal hashes are confirmed with equalImpl.
 */
public abstract class RemappingDiffSequences {

    private final boolean exactHashes;
    private int[] orig;
    private int[] revised;
    private int[] origMap;
    private int[] revisedMap;
    private int origSize;
    private int revisedSize;

    protected RemappingDiffSequences(boolean exactHashes) {
        this.exactHashes = exactHashes;
    }

    protected void setup(IntList origHashes, IntList revisedHashes) {
        origSize = origHashes.size();
        revisedSize = revisedHashes.size();
        IntList o = new IntArrayList();
        IntList om = new IntArrayList();
        for (int i = 0; i < origSize; i++) {
            if (!ignoreOriginalLine(i)) {
                o.add(origHashes.getInt(i));
                om.add(i);
            }
        }
        IntList r = new IntArrayList();
        IntList rm = new IntArrayList();
        for (int i = 0; i < revisedSize; i++) {
            if (!ignoreRevisedLine(i)) {
                r.add(revisedHashes.getInt(i));
                rm.add(i);
            }
        }
        orig = o.toIntArray();
        origMap = om.toIntArray();
        revised = r.toIntArray();
        revisedMap = rm.toIntArray();
    }

    protected abstract boolean equalImpl(int aOriginalIndex, int aRevisionIndex);

    protected abstract boolean ignoreOriginalLine(int i);

    protected abstract boolean ignoreRevisedLine(int i);

    int getOriginalLength() {
        return orig.length;
    }

    int getRevisedLength() {
        return revised.length;
    }

    int getOriginalSize() {
        return origSize;
    }

    int getRevisedSize() {
        return revisedSize;
    }

    boolean equal(int i, int j) {
        return orig[i] == revised[j] && (exactHashes || equalImpl(origMap[i], revisedMap[j]));
    }

    /**
     * The original index of element i of the diffed (remapped) old side; the side's size past the
     * end.
     */
    int originalIndex(int i) {
        return i < origMap.length ? origMap[i] : origSize;
    }

    int revisedIndex(int j) {
        return j < revisedMap.length ? revisedMap[j] : revisedSize;
    }
}
