/*
 * Holds a whole count of one time unit and measures it in milliseconds. Text is parsed as leading
 * digits followed by one of the unit spellings, with case and surrounding spaces ignored.
 * Comparison, equality and hashing all go through the millisecond value, so different units can be
 * equal.
 */
package com.evbevex.fisheye.util;

/**
 * A length of time given as a count of one unit, e.g. "15 minutes", "15m", "2 hours", "1d".
 */
public class Interval implements Comparable<Interval> {

    /**
     * The unit codes index the rows of MILLIS, NAMES and SPELLINGS, so all three arrays must keep
     * this order.
     */
    public static final int SECONDS = 0;
    public static final int MINUTES = 1;
    public static final int HOURS = 2;
    public static final int DAYS = 3;
    public static final int WEEKS = 4;

    private static final long[] MILLIS = {1000L, 60 * 1000L, 60 * 60 * 1000L, 24 * 60 * 60 * 1000L, 7 * 24 * 60 * 60 * 1000L};
    private static final String[] NAMES = {"second", "minute", "hour", "day", "week"};
    private static final String[][] SPELLINGS = {
            {"s", "sec", "secs", "second", "seconds"},
            {"m", "min", "mins", "minute", "minutes"},
            {"h", "hr", "hrs", "hour", "hours"},
            {"d", "day", "days"},
            {"w", "wk", "wks", "week", "weeks"}};

    private final long value;
    private final int unit;

    public Interval(long value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * @throws NumberFormatException if the text is not a whole number followed by a known unit
     */
    public Interval(String spec) {
        if (spec == null) {
            throw new NumberFormatException("no interval given");
        }
        // No sign is accepted, because '-' is not a digit, so a parsed value is never negative.
        String s = spec.trim().toLowerCase();
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        // Text that does not start with a digit, such as "h" or "-1h", fails here.
        if (i == 0) {
            throw new NumberFormatException("Invalid interval: " + spec);
        }
        // A run of digits too long for a long makes parseLong throw NumberFormatException as well.
        value = Long.parseLong(s.substring(0, i));
        // Spaces between number and unit are dropped: "15 m" and "15m" both give unit "m". An
        // empty unit, as in "15", matches no spelling and ends in the throw below.
        String unitName = s.substring(i).trim();
        for (int u = 0; u < SPELLINGS.length; u++) {
            for (String name : SPELLINGS[u]) {
                if (name.equals(unitName)) {
                    unit = u;
                    return;
                }
            }
        }
        throw new NumberFormatException("Invalid interval unit: " + spec);
    }

    public long getValueInMillis() {
        // For example, "15m" gives 15 * 60,000 = 900,000 ms.
        return value * MILLIS[unit];
    }

    public int compareTo(Interval o) {
        return CompareUtil.compareTo(getValueInMillis(), o.getValueInMillis());
    }

    public boolean equals(Object o) {
        // "60 minutes" equals "1 hour", since both are 3,600,000 ms.
        return o instanceof Interval && ((Interval) o).getValueInMillis() == getValueInMillis();
    }

    public int hashCode() {
        return (int) getValueInMillis();
    }

    public String toString() {
        // A value of 1 gives the singular name, such as "1 day"; any other count gives the plural,
        // such as "15 minutes".
        return value + " " + NAMES[unit] + (value == 1 ? "" : "s");
    }
}
