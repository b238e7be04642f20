package com.evbevex.fisheye.diff;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One difference between two versions: fromCount lines at from in the old version were replaced
 * by toCount lines at to in the new one (an add has fromCount 0, a delete toCount 0).
 */
public class Hunk implements Serializable {

    private final int from;
    private final int to;
    private final int fromCount;
    private final int toCount;

    public Hunk(int from, int to, int fromCount, int toCount) {
        this.from = from;
        this.to = to;
        this.fromCount = fromCount;
        this.toCount = toCount;
    }

    public static Hunk createAddHunk(int from, int to, int count) {
        return new Hunk(from, to, 0, count);
    }

    public static Hunk createDeleteHunk(int from, int to, int count) {
        return new Hunk(from, to, count, 0);
    }

    public static List<Hunk> emptyList() {
        return new ArrayList<Hunk>();
    }

    /**
     * The same change seen from the new version to the old one.
     */
    public Hunk getReverse() {
        return new Hunk(to, from, toCount, fromCount);
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    public int getFromCount() {
        return fromCount;
    }

    public int getToCount() {
        return toCount;
    }

    public boolean isAdd() {
        return fromCount == 0;
    }

    public boolean isDelete() {
        return toCount == 0;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Hunk)) {
            return false;
        }
        Hunk h = (Hunk) o;
        return from == h.from && to == h.to && fromCount == h.fromCount && toCount == h.toCount;
    }

    public int hashCode() {
        return ((from * 31 + to) * 31 + fromCount) * 31 + toCount;
    }

    public String toString() {
        return from + "," + fromCount + " -> " + to + "," + toCount;
    }
}
