/*
 * Orders arbitrary objects by comparing their toString results, optionally ignoring case; the two
 * shared instances cover both modes.
 */
package com.evbevex.fisheye.util;

import java.util.Comparator;

/**
Compares objects using their toString representation.
 */
public class StringComparator implements Comparator {
    public static final StringComparator INSTANCE = new StringComparator(false);
    public static final StringComparator IGNORE_CASE_INSTANCE = new StringComparator(true);

    private final boolean mIgnoreCase;

    public StringComparator(boolean ignoreCase) {
        mIgnoreCase = ignoreCase;
    }

    public int compare(Object o1, Object o2) {
        String s1 = obj2String(o1);
        String s2 = obj2String(o2);
        if (mIgnoreCase) return s1.compareToIgnoreCase(s2);
        return s1.compareTo(s2);
    }

    private static String obj2String(Object o) {
        // Null maps to the empty string, so null sorts no later than any other value.
        if (o == null) {
            return "";
        } else {
            return o.toString();
        }
    }
}
