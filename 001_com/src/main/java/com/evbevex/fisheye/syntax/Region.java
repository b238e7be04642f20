package com.evbevex.fisheye.syntax;

import java.util.Collections;
import java.util.Map;

/**
 * A span [start, end) of a text with the properties (such as type, href) that say how to show it.
 */
public class Region {

    private final int start;
    private final int end;
    private final Map<String, String> props;

    public Region(int start, int end) {
        this(start, end, Collections.<String, String>emptyMap());
    }

    public Region(int start, int end, Map<String, String> props) {
        this.start = start;
        this.end = end;
        this.props = props;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public Map<String, String> getProps() {
        return props;
    }

    public String getProperty(String name) {
        return props.get(name);
    }

    public String toString() {
        return "[" + start + "," + end + ")" + props;
    }
}
