/*
 * Represents one ancestor-table row as a pair: the ancestor revision id and a link type, which is
 * one of the four type codes below.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.obfuscate.idbkexg52._Cu;

/** this class models the ancestor table rows, and handles the decoding
 * from Cu.
 */
public class AncestorLink {

    /**
     * These are the type codes as stored in the row; a value other than these makes all four
     * is-methods return false.
     */
    public static final int DIRECT = 0;
    public static final int BRANCHPOINT = 1;
    public static final int COPY = 2;
    public static final int MOVE = 3;

    private final int revid;
    private final int type;

    public AncestorLink(int revid, int type) {
        this.revid = revid;
        this.type = type;
    }

    public int getRevid() {
        return revid;
    }

    public int getType() {
        return type;
    }

    public boolean isDirect() {
        return type == DIRECT;
    }

    public boolean isBranchPoint() {
        return type == BRANCHPOINT;
    }

    public boolean isCopy() {
        return type == COPY;
    }

    public boolean isMove() {
        return type == MOVE;
    }



    /**
     * Reads two consecutive longs from the key, starting at pos: the ancestor revision id first,
     * then the type. skipLong moves past the first value so the second read starts right after it,
     * and both values are cast to int, dropping any high bits.
     */
    public static AncestorLink fromCu(_Cu cu, int pos) {
        int arevid = (int) cu.longAt(pos);
        pos = cu.skipLong(pos);
        int type = (int) cu.longAt(pos);
        return new AncestorLink(arevid, type);
    }

    public String toString() {
        return "AncestorLink[" + revid + "," + type + "]";
    }
}
