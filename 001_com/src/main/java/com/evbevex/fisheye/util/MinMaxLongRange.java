/*
 * Keeps a running minimum and maximum over added longs, with a flag that records whether any value
 * has arrived yet. Ranges can be merged and compared by either bound, with unset ranges sorted to
 * one end. They can also be written to a cursor and read back in a fixed field order: flag, min,
 * max.
 */
package com.evbevex.fisheye.util;

import com.evbevex.obfuscate.idbkexg52._Cu;

import java.io.Serializable;

/**
 * Tracks the minimum and maximum of the long values added to it.
 */
public class MinMaxLongRange implements Serializable {
    private long mMin;
    private long mMax;
    /**
     * While this is false, mMin and mMax hold no meaningful value; the first add overwrites both.
     */
    private boolean mIsSet = false;

    public MinMaxLongRange() {
    }

    public MinMaxLongRange(boolean isSet, long min, long max) {
        mMin = min;
        mMax = max;
        mIsSet = isSet;
    }

    /**
     * Returns true only when the value widened the range. For example, on [3-7], adding 5 returns
     * false, while adding 9 sets the max to 9 and returns true.
     */
    public boolean add(long val) {

        if (mIsSet) {
            boolean updated = false;
            if (val < mMin) {
                mMin = val;
                updated = true;
            }
            if (val > mMax) {
                mMax = val;
                updated = true;
            }
            return updated;

        } else {
            mMin = val;
            mMax = val;
            mIsSet = true;
            return true;
        }
    }

    public void add(MinMaxLongRange range) {
        // An unset range contributes nothing. Otherwise its min and max are added, widening this
        // range to cover both.
        if (!range.isSet()) return;
        add(range.getMin());
        add(range.getMax());
    }

    public long getMin() {
        return mMin;
    }

    public long getMax() {
        return mMax;
    }

    public boolean isSet() {
        return mIsSet;
    }


    public int compareMax(MinMaxLongRange rhs, boolean sortUnsetDown) {
        return compare(mMax, mIsSet, rhs.mMax, rhs.mIsSet, sortUnsetDown);
    }

    public int compareMin(MinMaxLongRange rhs, boolean sortUnsetDown) {
        return compare(mMin, mIsSet, rhs.mMin, rhs.mIsSet, sortUnsetDown);
    }


    public String toString() {
        if (mIsSet) return "[" + mMin + "-" + mMax + "]";
        return "[UnSet]";
    }


    /**
     * Two unset sides compare equal. With sortUnsetDown, an unset side ranks below any set one;
     * otherwise it ranks above. compareMin passes minimums through these same parameters.
     */
    private static int compare(long maxA, boolean isSetA, long maxB, boolean isSetB, boolean sortUnsetDown) {
        if (!isSetA && !isSetB) return 0;
        if (!isSetA) return sortUnsetDown ? -1 : 1;
        if (!isSetB) return sortUnsetDown ? 1 : -1;

        return CompareUtil.compareTo(maxA, maxB);
    }

    public void writeToCursor(_Cu cu) {
        cu.append(isSet());
        cu.append(getMin());
        cu.append(getMax());
    }

    /**
     * Reads the fields in the order writeToCursor appends them and returns the offset just past
     * the last long, so the caller can read the next record from there.
     */
    public int readFromCursor(_Cu cu, int off) {
        mIsSet = cu.booleanAt(off);
        off = cu.skipBoolean(off);
        mMin = cu.longAt(off);
        off = cu.skipLong(off);
        mMax = cu.longAt(off);
        off = cu.skipLong(off);
        return off;
    }

    /**
     * Only clears the flag; the old bounds stay in the fields, but the next add replaces both.
     */
    public void reset() {
        mIsSet=false;
    }
}
