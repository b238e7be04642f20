package com.evbevex.fisheye.diff;

/**
 * How lines are compared for a diff, from diff option letters: "B" ignores blank lines, "b"
 * changes in the amount of white space, "w" all white space.
 */
public class LineComparator {

    private final boolean ignoreBlankLines;
    private final boolean ignoreSpaceChange;
    private final boolean ignoreAllSpace;

    public LineComparator(boolean ignoreBlankLines, boolean ignoreSpaceChange, boolean ignoreAllSpace) {
        this.ignoreBlankLines = ignoreBlankLines;
        this.ignoreSpaceChange = ignoreSpaceChange;
        this.ignoreAllSpace = ignoreAllSpace;
    }

    public static LineComparator fromDiffOption(String opts) {
        String o = opts == null ? "" : opts;
        return new LineComparator(o.indexOf('B') >= 0, o.indexOf('b') >= 0, o.indexOf('w') >= 0);
    }

    public boolean isIgnored(String line) {
        return ignoreBlankLines && line.trim().length() == 0;
    }

    /**
     * The line as compared: without white space (w), or with each run of it as one space and none
     * at the end (b).
     */
    public String normalize(String line) {
        if (ignoreAllSpace) {
            return line.replaceAll("\\s+", "");
        }
        if (ignoreSpaceChange) {
            return line.replaceAll("\\s+", " ").replaceAll(" $", "");
        }
        return line;
    }

    public int hash(String line) {
        return normalize(line).hashCode();
    }

    public boolean equal(String a, String b) {
        return normalize(a).equals(normalize(b));
    }
}
