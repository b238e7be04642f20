/*
 * Chooses, on each ping, between a full scan and a changeset scan by the repository updater, then
 * notifies the cache listener when the updater reports changes. Between pings it keeps the history
 * file's length and modification time, the time of the last full scan and a request flag. The flag
 * starts set, so the first ping does a full scan.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;

/**
 * Decides on each poll what the updater does: a full scan when one was asked for, when none has
 * run for the full-scan period, or when CVSROOT/history changed (or there is none to watch);
 * otherwise only a changeset scan.
 */
public class CvsHistoryChangeDetector {
    private final CachedCvsRepositoryUpdater updater;
    private final File historyFile;
    private final long fullScanPeriod;
    private final String stripPrefix;
    private RevisionCache.CacheListener cacheListener;
    /**
     * Volatile so that a request set from another thread is seen by the next ping.
     */
    private volatile boolean fullscanRequested = true;
    private long lastFullScan;
    private long lastHistoryLength = -1;
    private long lastHistoryModified = -1;

    public CvsHistoryChangeDetector(CachedCvsRepositoryUpdater updater, File historyFile, long fullScanPeriod,
                                    String stripPrefix) {
        this.updater = updater;
        this.historyFile = historyFile;
        this.fullScanPeriod = fullScanPeriod;
        this.stripPrefix = stripPrefix;
    }

    public void setCacheListener(RevisionCache.CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    public void requestFullscan() {
        fullscanRequested = true;
    }

    private boolean historyChanged() {
        // With no history file to watch, every ping counts as changed and so does a full scan.
        if (historyFile == null) return true;
        long len = historyFile.length();
        long mod = historyFile.lastModified();
        boolean changed = len != lastHistoryLength || mod != lastHistoryModified;
        // The stored values are replaced on every call, so a given change is reported to one ping
        // only.
        lastHistoryLength = len;
        lastHistoryModified = mod;
        return changed;
    }

    public void ping() {
        long now = System.currentTimeMillis();
        boolean slurping = false;
        try {
            // Called before the other tests so that its stored length and time stay current even
            // when a request or the period already forces a full scan.
            boolean changed = historyChanged();
            if (fullscanRequested || changed || now - lastFullScan > fullScanPeriod) {
                // The flag and time are reset before the scan; if it throws a DbException the
                // catch sets the flag again so the next ping retries, while lastFullScan keeps the
                // failed start time.
                fullscanRequested = false;
                lastFullScan = now;
                slurping = true;
                updater.fullSlurp(now);
                slurping = false;
            } else {
                updater.scanForChangesets(now);
            }
            // The found flag is cleared only when a listener is set; without one it stays raised.
            if (updater.foundChanges() && cacheListener != null) {
                updater.resetFoundChanges();
                cacheListener.cacheUpdated();
            }
        } catch (DbException e) {
            if (slurping) fullscanRequested = true;
            Logs.APP_LOG.error("problem scanning CVS repository", e);
        }
    }
}
