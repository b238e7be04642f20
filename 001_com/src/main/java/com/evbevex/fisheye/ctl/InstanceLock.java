/*
 * Keeps two processes from using the same var directory by taking an exclusive file lock on a lock
 * file there. acquireLock returns either a holder that owns both the open file and its lock, or
 * null after closing the file itself. release frees the lock and then closes the file.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * The lock on the instance's var/fisheye.lck that one running instance holds.
 */
public class InstanceLock {

    private final RandomAccessFile file;
    private final FileLock lock;

    private InstanceLock(RandomAccessFile file, FileLock lock) {
        this.file = file;
        this.lock = lock;
    }

    public static File getLockFile() {
        return new File(AppConfig.getVarDir(), "fisheye.lck");
    }

    /**
     * Null when another instance holds the lock.
     */
    public static InstanceLock acquireLock() {
        File f = getLockFile();
        // Parent directories are created first, so the lock can be taken on a first run.
        f.getParentFile().mkdirs();
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "rw");
            // tryLock does not block. It gives null when another process holds the lock.
            FileLock lock = raf.getChannel().tryLock();
            if (lock != null) {
                return new InstanceLock(raf, lock);
            }
        } catch (OverlappingFileLockException e) {
            // held by this JVM
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not lock " + f + ": " + e.getMessage());
        }
        // Every path that does not return a holder closes the file here, so no handle stays open.
        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                Logs.APP_LOG.debug("closing " + f, e);
            }
        }
        return null;
    }

    /**
     * Errors are logged rather than thrown, so callers can call this from a finally block.
     */
    public void release() {
        try {
            lock.release();
            file.close();
        } catch (IOException e) {
            Logs.APP_LOG.warn("Could not release " + getLockFile() + ": " + e.getMessage());
        }
    }
}
