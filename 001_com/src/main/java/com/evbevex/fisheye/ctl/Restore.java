/*
 * Puts a backup archive back into the instance directory while the instance is stopped. mainImpl
 * takes the instance lock, moves the current data directory aside to a ".old" sibling and unzips
 * the archive into the instance directory. If unzipping fails, whatever was written at the data
 * directory is deleted and the saved copy is renamed back. On success the saved copy is deleted.
 * The lock, once taken, is released on every path out.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.util.Zipper;

import java.io.File;
import java.io.IOException;

/**
 * restore -f FILE: puts a backup made by "backup" back into the instance directory, replacing its
 * data. The instance must be stopped.
 */
public class Restore extends BaseCommand {

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        File file = null;
        // Accepted forms are "-f FILE" and a bare "FILE"; any other argument count or flag leaves
        // file null and prints the usage.
        if (args.length == 2 && args[0].equals("-f")) {
            file = new File(args[1]);
        } else if (args.length == 1) {
            file = new File(args[0]);
        }
        if (file == null) {
            System.err.println("Usage: restore -f FILE");
            return 1;
        }
        if (!file.isFile()) {
            System.err.println("No such backup file: " + file);
            return 1;
        }
        InstanceLock lock = InstanceLock.acquireLock();
        if (lock == null) {
            System.err.println("FishEye is running; stop it before restoring");
            return 1;
        }
        try {
            File dataDir = AppConfig.getDataDir();
            // The saved copy is a sibling of the data directory, for example ".../data" becomes
            // ".../data.old".
            File saved = new File(dataDir.getPath() + ".old");
            // A leftover copy from an earlier run is removed first, so the rename below has a free
            // target.
            if (saved.exists()) {
                IOHelper.recursiveDelete(saved, Integer.MAX_VALUE);
            }
            // A missing data directory is not an error; a failed rename stops before anything is
            // overwritten.
            if (dataDir.exists() && !dataDir.renameTo(saved)) {
                System.err.println("Restore failed: could not move aside " + dataDir);
                return 1;
            }
            try {
                Zipper.unzip(file, AppConfig.getInstanceDir());
            } catch (IOException e) {
                try {
                    if (dataDir.exists()) {
                        IOHelper.recursiveDelete(dataDir, Integer.MAX_VALUE);
                    }
                } finally {
                    // The rename sits in a finally so the saved data is put back even if the
                    // delete throws; the original IOException is then rethrown to the outer catch.
                    saved.renameTo(dataDir);
                }
                throw e;
            }
            // The saved copy is kept until extraction has succeeded so the rollback above has
            // something to restore.
            if (saved.exists()) {
                IOHelper.recursiveDelete(saved, Integer.MAX_VALUE);
            }
            System.out.println("Restored " + file + " into " + AppConfig.getInstanceDir());
            return 0;
        } catch (IOException e) {
            System.err.println("Restore failed: " + e.getMessage());
            return 1;
        } finally {
            lock.release();
        }
    }
}
