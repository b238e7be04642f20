/*
 * Moves a repository through Stopped, Starting, Running and Stopping under the handle's monitor,
 * with Starting falling back to Stopped on failure. The slow engine creation, start and stop run
 * outside the monitor. start() acts only from Stopped and stop() only from Running; both return
 * quietly otherwise. acquireEngine hands out the engine only while Running. lastModified records
 * the last start or stop and is combined with the app config's time.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;

/**
 * What the repository manager holds for each configured repository: its config, its state and,
 * while running, its engine.
 */
public class RepositoryHandle {

    public static class StateException extends Exception {
        public StateException(String message) {
            super(message);
        }
    }

    /**
     * States are compared with ==, so the state field must only ever hold these constants.
     */
    public static final String STOPPED = "Stopped";
    public static final String STARTING = "Starting";
    public static final String RUNNING = "Running";
    public static final String STOPPING = "Stopping";

    private final RepositoryConfig cfg;
    private RepositoryEngine engine;
    private String state = STOPPED;
    private boolean disableBackgroundUpdaterOnInit = false;
    /**
     * Starts at the app config's last-modified time; each successful start and each stop sets it
     * to the current time.
     */
    private long lastModified = AppConfig.getLastModified();

    public RepositoryHandle(RepositoryConfig cfg) {
        this.cfg = cfg;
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

    public synchronized String getStateDescription() {
        return state;
    }

    public synchronized boolean isRunning() {
        return state == RUNNING;
    }

    public synchronized boolean isStopped() {
        return state == STOPPED;
    }

    public void setDisableBackgroundUpdaterOnInit(boolean disable) {
        disableBackgroundUpdaterOnInit = disable;
    }

    /**
     * Creates and starts the engine. A failure leaves the handle stopped, with the error in the
     * status.
     */
    public void start() throws ConfigException, DbException, IOException {
        synchronized (this) {
            if (state != STOPPED) {
                // Repeated or concurrent starts are ignored; setting Starting inside the lock
                // claims the start for this thread.
                return;
            }
            state = STARTING;
        }
        RepositoryEngine eng = null;
        try {
            getStatus().setEngineError("");
            eng = cfg.createRepositoryEngine();
            eng.start(!disableBackgroundUpdaterOnInit);
        } catch (ConfigException e) {
            failed(e);
            throw e;
        } catch (DbException e) {
            failed(e);
            throw e;
        } catch (IOException e) {
            failed(e);
            throw e;
        } catch (RuntimeException e) {
            failed(e);
            throw e;
        }
        synchronized (this) {
            // The engine is published only after eng.start succeeded, and in the same lock step as
            // Running.
            engine = eng;
            state = RUNNING;
            lastModified = System.currentTimeMillis();
        }
        Logs.APP_LOG.info("Repository " + getName() + " started");
    }

    private synchronized void failed(Exception e) {
        // Replaces the error cleared at the start of start() with this failure's message.
        getStatus().setEngineError(e.getMessage());
        state = STOPPED;
    }

    public void stop() {
        RepositoryEngine eng;
        synchronized (this) {
            // Only a Running handle stops; a stop during Starting or Stopping returns with no
            // effect.
            if (state != RUNNING) {
                return;
            }
            state = STOPPING;
            eng = engine;
        }
        try {
            eng.stop();
        } finally {
            synchronized (this) {
                engine = null;
                state = STOPPED;
                lastModified = System.currentTimeMillis();
            }
            Logs.APP_LOG.info("Repository " + getName() + " stopped");
        }
    }

    public synchronized RepositoryEngine acquireEngine() throws StateException {
        if (state != RUNNING) {
            throw new StateException("Repository " + getName() + " is not running (" + state + ")");
        }
        return engine;
    }

    public synchronized long getLastModified() {
        // The later of the two times, e.g. 1000 and 1500 give 1500.
        return Math.max(lastModified, AppConfig.getLastModified());
    }

    /**
     * A review changed which revisions it holds: the running engine is asked to scan.
     */
    public void requestCrucibleIncrementalScan() {
        RepositoryEngine eng;
        synchronized (this) {
            // The engine is read under the lock and requestScan is called outside it; when not
            // running it is null and the request is dropped.
            eng = engine;
        }
        if (eng != null) {
            eng.requestScan();
        }
    }
}
