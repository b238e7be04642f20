package com.evbevex.fisheye.perforce.client;

/**
 * A Perforce label and when it was last changed (ms since the epoch).
 */
public class P4Label {
    private final String name;
    private final long accessTime;

    public P4Label(String name, long accessTime) {
        this.name = name;
        this.accessTime = accessTime;
    }

    public String getName() {
        return name;
    }

    public long getAccessTime() {
        return accessTime;
    }

    public String toString() {
        return name;
    }
}
