package com.evbevex.fisheye.vis;

/**
 * One entry of an annotation legend: its key, name, style class and lines of code.
 */
public class LegendValue {

    private final long key;
    private final String name;
    private final String style;
    private final int linesOfCode;

    public LegendValue(long key, String name, String style, int linesOfCode) {
        this.key = key;
        this.name = name;
        this.style = style;
        this.linesOfCode = linesOfCode;
    }

    public long getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getStyle() {
        return style;
    }

    public int getLinesOfCode() {
        return linesOfCode;
    }
}
