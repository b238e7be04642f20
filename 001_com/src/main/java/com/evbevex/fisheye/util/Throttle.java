package com.evbevex.fisheye.util;

/**
 * Limits the rate of operations: apply() waits until the next operation is allowed. Unlimited until
 * a rate is set.
 */
public class Throttle {

    private long minGapNanos = 0;
    private long nextAllowed = 0;

    public synchronized void setOperationsPerSecond(float ops) {
        minGapNanos = ops > 0 ? (long) (1000000000L / ops) : 0;
    }

    public void apply() {
        long wait;
        synchronized (this) {
            if (minGapNanos == 0) {
                return;
            }
            long now = System.nanoTime();
            long at = Math.max(now, nextAllowed);
            nextAllowed = at + minGapNanos;
            wait = at - now;
        }
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
