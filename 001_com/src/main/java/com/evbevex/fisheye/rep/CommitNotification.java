/*
 * Mutable per-repository record with plain accessors and no locking: the last check time, the
 * cache serial at the last published revision and that revision's key.
 */
package com.evbevex.fisheye.rep;

/**
 * How far commit events have been published for one repository.
 */
public class CommitNotification {

    private final String rep;
    private long lastChecked = 0;
    /**
     * Starts at 1 rather than 0, while lastRevision stays null until a setter is called.
     */
    private long cacheSerialOfLastRevision = 1;
    private RevInfoKey lastRevision;

    public CommitNotification(String rep) {
        this.rep = rep;
    }

    public String getRep() {
        return rep;
    }

    public long getLastChecked() {
        return lastChecked;
    }

    public void setLastChecked(long lastChecked) {
        this.lastChecked = lastChecked;
    }

    public long getCacheSerialOfLastRevision() {
        return cacheSerialOfLastRevision;
    }

    public void setCacheSerialOfLastRevision(long cacheSerialOfLastRevision) {
        this.cacheSerialOfLastRevision = cacheSerialOfLastRevision;
    }

    public RevInfoKey getLastRevision() {
        return lastRevision;
    }

    public void setLastRevision(RevInfoKey lastRevision) {
        this.lastRevision = lastRevision;
    }
}
