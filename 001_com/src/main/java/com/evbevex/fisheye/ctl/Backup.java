/*
 * Command-line entry that makes a backup archive. It asks a running instance to do it over the
 * control port, or, when the instance lock is free, loads the config and backs up in this process.
 * mainImpl returns an exit code, and main exits the JVM only when that code is non-zero. Once
 * taken, the lock is held for the whole local backup and released on every path.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.util.FishEyeBackup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * backup [-f FILE]: zips the instance's config, data and licences. A running instance makes the
 * backup itself (through its control port); otherwise the config is loaded here and the backup
 * made in this process.
 */
public class Backup extends BaseCommand {

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        List<String> argList = new LinkedList<String>(Arrays.asList(args));
        File file = null;
        // The value is removed before the flag because removing the flag first would shift the
        // value down. For ["-f", "out.zip", "--debug"], f is 0: remove(1) takes "out.zip", then
        // remove(0) drops "-f".
        int f = argList.indexOf("-f");
        if (f >= 0) {
            if (f + 1 >= argList.size()) {
                System.err.println("Usage: backup [-f FILE]");
                return 1;
            }
            // The path is made absolute here, so a relative name is resolved against this
            // process's working directory even when it is sent to the running instance.
            file = new File(argList.remove(f + 1)).getAbsoluteFile();
            argList.remove(f);
        }
        if (!handleCommonArguments(argList, System.err)) {
            return 1;
        }
        InstanceLock lock = InstanceLock.acquireLock();
        // A null lock means another process holds it. The request is forwarded with the file path,
        // if one was given, as the second word.
        if (lock == null) {
            List<String> command = new ArrayList<String>();
            command.add("backup");
            if (file != null) {
                command.add(file.getPath());
            }
            return runRemote(command);
        }
        setupLogging(false);
        try {
            RootConfig rootConfig = AppConfig.getsConfig();
            rootConfig.load(AppConfig.getConfigurationFile());
            try {
                rootConfig.loadLicense();
            } catch (Exception e) {
                // A licence that fails to load is only reported, and the backup still goes ahead.
                System.err.println(e.getMessage());
            }
            try {
                FishEyeBackup backup = new FishEyeBackup(null);
                if (file == null) {
                    // Without -f the backup chooses the file and returns it, so the success
                    // message can print its path.
                    file = backup.backup();
                } else {
                    backup.backup(file);
                }
            } finally {
                // The database is closed even when the backup throws.
                rootConfig.closeDB();
            }
            System.out.println("Saved backup to: " + file.getAbsolutePath());
            return 0;
        } catch (Exception e) {
            // Any failure, including a config that does not load, gives exit code 1.
            System.err.println("Backup failed: " + e.getMessage());
            return 1;
        } finally {
            lock.release();
        }
    }
}
