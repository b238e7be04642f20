package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.File;
import java.io.IOException;

/**
 * Opens the database file on first use, and again after close().
 */
public class InfinityDbHandle {
    private final File file;
    private _kexg52IDB db;

    /**
     * The store keeps all its items in memory, so cacheSize has nothing to size.
     */
    public InfinityDbHandle(File file, long cacheSize) {
        this.file = file;
    }

    public synchronized _kexg52IDB get() throws DbException {
        if (db == null) {
            try {
                db = _kexg52IDB.open(file.getPath(), true);
            } catch (IOException e) {
                throw new DbException("unable to open " + file, e);
            }
        }
        return db;
    }

    public synchronized boolean isOpen() {
        return db != null;
    }

    public synchronized void commit() throws IOException {
        if (db != null) {
            db.commit();
        }
    }

    /**
     * Drops what was written since the last commit.
     */
    public synchronized void rollback() throws IOException {
        if (db != null) {
            db.rollback();
        }
    }

    /**
     * What was not committed is lost.
     */
    public synchronized void close() throws IOException {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
