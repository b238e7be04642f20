/*
 * Stops a running instance by sending "stop" over the control port. It then polls the instance
 * lock every 200 ms for up to WAIT. The instance counts as stopped once the lock can be taken;
 * that lock is released at once. It returns 1 if the request fails, the wait is interrupted, or
 * the time runs out.
 */
package com.evbevex.fisheye.ctl;

import java.util.Collections;

/**
 * Asks the running instance to stop, then waits until it has released the instance lock.
 */
public class Stop extends BaseCommand {

    private static final long WAIT = 60 * 1000L;

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        if (runRemote(Collections.singletonList("stop")) != 0) {
            return 1;
        }
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            InstanceLock lock = InstanceLock.acquireLock();
            if (lock != null) {
                lock.release();
                return 0;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return 1;
            }
        }
        // WAIT / 1000 turns the 60000 ms limit into the 60 seconds shown.
        System.err.println("FishEye did not stop within " + WAIT / 1000 + " seconds");
        return 1;
    }
}
