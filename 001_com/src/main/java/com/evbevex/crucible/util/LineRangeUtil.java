package com.evbevex.crucible.util;

/**
 * Line ranges of revision comments, written like "3-7,12".
 */
public class LineRangeUtil {

    /**
     * Keeps only digits, '-' and ',' so the range is safe to store; null stays null.
     */
    public static String filterLineString(String lineRange) {
        if (lineRange == null) {
            return null;
        }
        return lineRange.replaceAll("[^0-9,\\-]", "");
    }

    /**
     * The highest line number named in the range, or 0 when there is none.
     */
    public static int getLastLineNo(String lineRange) {
        int last = 0;
        if (lineRange != null) {
            for (String n : lineRange.split("[^0-9]+")) {
                if (n.length() > 0) {
                    last = Math.max(last, Integer.parseInt(n));
                }
            }
        }
        return last;
    }
}
