package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

/**
 * Logs to the performance log how long a named piece of work takes, with marks along the way.
 */
public class Timer {

    private final String name;
    private final long start;
    private long last;

    public Timer(String name) {
        this.name = name;
        start = last = System.currentTimeMillis();
        Logs.PERF_LOG.debug(name + " started");
    }

    public void mark(String what) {
        long now = System.currentTimeMillis();
        Logs.PERF_LOG.debug(name + " " + what + ": +" + (now - last) + "ms (" + (now - start) + "ms)");
        last = now;
    }

    public long end() {
        long total = System.currentTimeMillis() - start;
        Logs.PERF_LOG.debug(name + " took " + total + "ms");
        return total;
    }
}
