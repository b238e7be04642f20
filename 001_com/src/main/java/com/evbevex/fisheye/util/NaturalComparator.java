/*
 * Provides two shared comparators that order Comparables by compareTo, one as is and one with the
 * result negated.
 */
package com.evbevex.fisheye.util;

import java.util.Comparator;

/**
 * Orders Comparables by their natural order (REVERSE_INSTANCE: highest first).
 */
public class NaturalComparator implements Comparator<Comparable> {

    public static final NaturalComparator INSTANCE = new NaturalComparator(false);
    public static final NaturalComparator REVERSE_INSTANCE = new NaturalComparator(true);

    private final boolean reverse;

    /**
     * The constructor is private, so INSTANCE and REVERSE_INSTANCE are the only instances.
     */
    private NaturalComparator(boolean reverse) {
        this.reverse = reverse;
    }

    public int compare(Comparable a, Comparable b) {
        int c = a.compareTo(b);
        return reverse ? -c : c;
    }
}
