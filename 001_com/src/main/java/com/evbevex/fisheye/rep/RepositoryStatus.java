/*
 * Holds the live status of one repository's scanning: a progress message, an engine error text,
 * flags for refreshing, a finished full slurp and a requested stop, and the time of the last
 * slurp. Each mutable field is volatile, so a value one thread sets is seen by threads reading it
 * later without locking. A read followed by a set is still two separate steps, so a check-then-set
 * sequence is not atomic. Only the name is fixed at construction.
 */
package com.evbevex.fisheye.rep;

public class RepositoryStatus {

    private final String name;
    private volatile String message = "";
    private volatile String engineError = "";
    private volatile boolean refreshing;
    private volatile boolean doneFullSlurp;
    private volatile boolean stopRequested;
    /**
     * Stays -1 until updateLastSlurpTime first runs, then holds milliseconds since the epoch.
     */
    private volatile long lastSlurpTime = -1;

    public RepositoryStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getEngineError() {
        return engineError;
    }

    public void setEngineError(String engineError) {
        this.engineError = engineError;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isDoneFullSlurp() {
        return doneFullSlurp;
    }

    public void setDoneFullSlurp(boolean doneFullSlurp) {
        this.doneFullSlurp = doneFullSlurp;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public long getLastSlurpTime() {
        return lastSlurpTime;
    }

    public void updateLastSlurpTime() {
        lastSlurpTime = System.currentTimeMillis();
    }
}
