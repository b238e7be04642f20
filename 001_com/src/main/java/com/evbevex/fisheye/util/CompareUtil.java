package com.evbevex.fisheye.util;

public class CompareUtil {

    public static int compareTo(int a, int b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static int compareTo(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null first; two numbers (such as revision ids) compare by value, anything else as text.
     */
    public static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return compareTo(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }
}
