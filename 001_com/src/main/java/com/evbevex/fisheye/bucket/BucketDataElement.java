/*
 * A mutable pair of running totals: add raises both in place, so adds of (5, 1) then (-2, 1) to
 * (0, 0) leave (3, 2), which toString prints as "(3, 2)".
 */
package com.evbevex.fisheye.bucket;

/**
 * Line count change and number of revisions in one bucket.
 */
public class BucketDataElement {
    private int linecount;
    private int revcount;

    public BucketDataElement(int linecount, int revcount) {
        this.linecount = linecount;
        this.revcount = revcount;
    }

    public void add(int linecount, int revcount) {
        this.linecount += linecount;
        this.revcount += revcount;
    }

    public int getLinecount() {
        return linecount;
    }

    public int getRevcount() {
        return revcount;
    }

    public String toString() {
        return "(" + linecount + ", " + revcount + ")";
    }
}
