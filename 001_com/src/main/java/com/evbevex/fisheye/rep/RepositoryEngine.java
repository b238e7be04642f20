/*
 * Subclasses supply storage, search and scanning through the abstract methods. The base class owns
 * the updater thread's lifecycle, a lazily built BucketGraph and the stop flag, which lives in the
 * config's RepositoryStatus. Scans started by scanNow run under the engine's own monitor, and
 * stop() takes the same monitor before forceClose(), so closing never overlaps such a scan. The
 * separate scanLock only parks and wakes the updater. The cache directory is the repository name
 * under the data directory's cache folder.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.search.SearchManager;

import java.io.File;
import java.io.IOException;

/**
 * Base of the repository type engines. start() opens the engine and runs the background updater,
 * which calls doSlurp() once at start (when wanted) and then every poll period; stop() ends it and
 * closes the engine.
 */
public abstract class RepositoryEngine {

    /**
     * 5 MiB, returned by getInfDbCacheSize, which subclasses may override.
     */
    private static final long DEFAULT_INFDB_CACHE_SIZE = 5 * 1024 * 1024L;

    protected final RepositoryConfig cfg;
    protected final File cacheDir;

    private final Object scanLock = new Object();
    private Thread updater;
    /**
     * Set by requestScan and cleared by the updater after each wait, both under scanLock.
     */
    private volatile boolean scanRequested;
    private BucketGraph bucketGraph;

    public RepositoryEngine(RepositoryConfig cfg) {
        this.cfg = cfg;
        this.cacheDir = getCacheDir(cfg);
    }

    public static File getCacheDir(RepositoryConfig cfg) {
        // e.g. a repository named foo maps to dataDir/cache/foo.
        return new File(new File(AppConfig.getDataDir(), "cache"), cfg.getName());
    }

    public abstract void startEngine() throws IOException, DbException;

    public abstract SearchManager getSearchManager();

    public abstract LuceneConnection getLuceneConnection();

    public abstract RevisionCache getRevisionCache();

    protected abstract BaseRevisionCache getBaseRevisionCache();

    public abstract void forceClose();

    public abstract void requestFullscan();

    public abstract void doSlurp() throws DbException, ConfigException;

    protected abstract long getPollPeriod();

    protected abstract boolean wantInitialSlurp();

    public abstract void rescan(String start, String end) throws UnsupportedOperationException, IllegalStateException;

    public abstract LogicalPathMatcher getPathMatcher();

    public abstract String getLink(RevInfoKey revInfoKey);

    protected void softPassivate() {
    }

    public void requestStop() {
        getStatus().setStopRequested(true);
    }

    public String getName() {
        return cfg.getName();
    }

    public RepositoryConfig getCfg() {
        return cfg;
    }

    public RepositoryStatus getStatus() {
        return cfg.getStatus();
    }

    protected long getInfDbCacheSize() {
        return DEFAULT_INFDB_CACHE_SIZE;
    }

    protected static void checkIsDir(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException(dir + " is not a directory");
        }
    }

    public static void deleteCache(RepositoryConfig cfg) {
        // Static, so a cache can be removed from the config alone, without an engine instance.
        IOHelper.recursiveDelete(getCacheDir(cfg), Integer.MAX_VALUE);
    }

    public synchronized BucketGraph getBucketGraph() {
        // Built on first use from the subclass's cache; the method lock makes concurrent first
        // calls share one graph.
        if (bucketGraph == null) {
            BaseRevisionCache cache = getBaseRevisionCache();
            bucketGraph = new BucketGraph(cache.getInfDb(), getName(), cache.isCaseSensitive(), cache.getCommonStringTables());
        }
        return bucketGraph;
    }

    /**
     * Opens the engine; with backgroundUpdater the updater thread starts scanning.
     */
    public void start(boolean backgroundUpdater) throws IOException, DbException {
        // Clears any earlier stop request so a restarted engine's updater loop runs.
        getStatus().setStopRequested(false);
        startEngine();
        if (backgroundUpdater) {
            updater = new Thread(new Runnable() {
                public void run() {
                    runUpdater();
                }
            }, "updater-" + getName());
            // A daemon thread, so it does not keep the JVM alive if stop() is never called.
            updater.setDaemon(true);
            updater.start();
        }
    }

    /**
     * Asks the updater to scan now, without waiting for the poll period.
     */
    public void requestScan() {
        synchronized (scanLock) {
            // The flag is set as well as notifying, so a request that arrives while the updater is
            // scanning rather than waiting is still seen on its next pass.
            scanRequested = true;
            scanLock.notifyAll();
        }
    }

    /**
     * Runs one scan on the calling thread.
     */
    public void scanNow() throws DbException, ConfigException {
        synchronized (this) {
            doSlurp();
        }
        // Runs after the monitor is released, and only when doSlurp returned normally.
        notifyListeners();
    }

    private void runUpdater() {
        // The first pass scans only if the subclass wants an initial slurp.
        boolean scan = wantInitialSlurp();
        while (!getStatus().isStopRequested()) {
            if (scan) {
                try {
                    scanNow();
                } catch (Exception e) {
                    Logs.APP_LOG.error("Problem scanning repository " + getName() + ": " + e.getMessage(), e);
                    getStatus().setEngineError(e.getClass().getName() + ": " + e.getMessage());
                }
            }
            synchronized (scanLock) {
                // A request or stop that came in during the scan skips the wait; on stop the loop
                // check then ends the thread.
                if (!scanRequested && !getStatus().isStopRequested()) {
                    long period = getPollPeriod();
                    try {
                        // A period of 0 or less waits with no timeout, until requestScan or stop
                        // notifies; e.g. the never setting of -1 scans only on request.
                        scanLock.wait(period > 0 ? period : 0);
                    } catch (InterruptedException e) {
                        // An interrupt ends the updater at once, without a further scan.
                        return;
                    }
                    // With a positive period every wake-up scans, as the poll is due; with no
                    // period only a request does.
                    scan = scanRequested || period > 0;
                } else {
                    scan = true;
                }
                // Cleared under the lock, so any request made after this point leads to another
                // scan.
                scanRequested = false;
            }
        }
    }

    private void notifyListeners() {
        if (AppConfig.getsConfig() != null) {
            RepositoryListener listener = AppConfig.getsConfig().getCommitNotificationRepositoryListener();
            if (listener != null) {
                listener.onRepositoryUpdate(getName());
            }
        }
    }

    /**
     * Stops the updater, waits for a scan in progress to end and closes the engine.
     */
    public void stop() {
        requestStop();
        // Wakes the updater if it is waiting, so it sees the stop flag.
        synchronized (scanLock) {
            scanLock.notifyAll();
        }
        if (updater != null) {
            try {
                // Blocks until the updater returns, which includes finishing any scan it is
                // running.
                updater.join();
            } catch (InterruptedException e) {
                // Restores the interrupt status, and forceClose still runs.
                Thread.currentThread().interrupt();
            }
            updater = null;
        }
        synchronized (this) {
            // Taken under the engine monitor so it cannot run while scanNow holds it.
            forceClose();
        }
    }
}
