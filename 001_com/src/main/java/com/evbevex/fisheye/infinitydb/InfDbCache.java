/*
 * Wraps one database file used as a cache. The setters give the directory and size, and open()
 * creates data.bin when it is absent and builds the handle. Commit, createStringTable and the
 * long-value helpers all use that handle, so open() must come first. Storage IOExceptions become
 * DbException.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.File;
import java.io.IOException;

/**
 * A cache kept in the database file data.bin of its cache directory.
 */
public class InfDbCache {
    private long cacheSize;
    private File cacheDir;
    private InfinityDbHandle database;

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void open() throws IOException {
        File dbfile = new File(cacheDir, "data.bin");
        // Ensures the file exists; the handle itself opens it only on first use.
        InfinityDbUtil.createIfNeccessary(dbfile);
        database = new InfinityDbHandle(dbfile, cacheSize);
    }

    public InfinityDbHandle getDatabase() {
        return database;
    }

    protected UniqueStringTable createStringTable(_EntityClass table) {
        return new UniqueStringTable(database, table);
    }

    public void commit() throws DbException {
        try {
            database.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Close failures are logged, not thrown. Writes made since the last commit are not kept, so
     * commit first.
     */
    public void reallyClose() {
        try {
            database.close();
        } catch (IOException e) {
            Logs.APP_LOG.error("Unable to close database", e);
        }
    }

    /**
     * Values are stored as (store, key, value).
     */
    protected long getLongValue(_EntityClass store, String key, long defaultValue) throws DbException {
        try {
            _Cu cu = _Cu.alloc().append(store).append(key);
            // pl is the length of the (store, key) prefix, so the stored long is read at offset
            // pl. With no item under that prefix, defaultValue is returned.
            int pl = cu.length();
            long v = database.get().first(cu, pl) ? cu.longAt(pl) : defaultValue;
            cu.dispose();
            return v;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    protected void setLongValue(_EntityClass store, String key, long value) throws DbException {
        try {
            _ItemSpace db = database.get();
            _Cu cu = _Cu.alloc().append(store).append(key);
            // The value goes right after the pl-long prefix, where getLongValue reads it back.
            int pl = cu.length();
            db.update(cu.append(value), pl);
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
