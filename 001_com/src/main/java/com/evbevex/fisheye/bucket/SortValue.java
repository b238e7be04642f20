package com.evbevex.fisheye.bucket;

import java.util.Comparator;

/**
 * A series' line count at the end of a range (total) and the sum of its counts over the range.
 */
class SortValue {
    final String key;
    final int total;
    final int sum;

    SortValue(String key, int total, int sum) {
        this.key = key;
        this.total = total;
        this.sum = sum;
    }

    /**
     * Largest sum first; ties by key.
     */
    static Comparator<SortValue> getSumComparator() {
        return new Comparator<SortValue>() {
            public int compare(SortValue a, SortValue b) {
                int c = Integer.compare(b.sum, a.sum);
                return c != 0 ? c : a.key.compareTo(b.key);
            }
        };
    }

    /**
     * Largest last value first; ties by key.
     */
    static Comparator<SortValue> getLastValueComparator() {
        return new Comparator<SortValue>() {
            public int compare(SortValue a, SortValue b) {
                int c = Integer.compare(b.total, a.total);
                return c != 0 ? c : a.key.compareTo(b.key);
            }
        };
    }

    public String toString() {
        return key + ": " + total + "/" + sum;
    }
}
