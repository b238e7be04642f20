package com.evbevex.fisheye.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.crucible.CrucibleBridge;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.EvbevexLicenseWrapper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class FishEyeBackup {

    /**
     * SimpleDateFormat is not thread-safe. Since this one is per instance, one FishEyeBackup
     * should not run backup() from several threads at once.
     */
    final private DateFormat format = new SimpleDateFormat("yyyyddMMHHmmss");
    final private Logger statusLogger;

    public FishEyeBackup(Logger logger) {
        // A null logger falls back to an anonymous logger, so statusLogger is never null.
        statusLogger = logger != null ? logger : Logs.makeAnonymousLogger();
    }

    private CrucibleBridge getCrucibleBridge() {
        return (CrucibleBridge) SpringContext.getComponent("crucibleBridge");
    }

    /**
     * "Back up the current FishEye/Crucible instance to the given location. If the location is already in use,
     * an attempt will be made to overwrite the existing file. If not possible due to permissions etc., an exception will be thrown"
     * @param backupFile location for new zipped backup
     * @throws IOException if problem zipping or accessing backupfile
     * @throws com.evbevex.fisheye.rep.DbException if problem accessing DB
     * @throws com.evbevex.fisheye.config.ConfigException if problem accessing config
     */
    public void backup(File backupFile) throws IOException, DbException, ConfigException {
        // The target file is created before the database is closed. A path that cannot be written
        // fails without touching the running instance.
        IOHelper.mkdirs(backupFile.getParentFile());
        IOHelper.createNewFile(backupFile);

        RootConfig rootConfig = AppConfig.getsConfig();

        // The DB0 lock is held while the database is closed and Crucible is stopped, so the data
        // directory does not change while it is zipped.
        synchronized (rootConfig.getDB0Lock()) {
            try {
                rootConfig.closeDB();
                if (AppConfig.isCrucible()) {
                    getCrucibleBridge().stop();
                }
                Zipper zipper = new Zipper(statusLogger);

                // There may be no license at all, or either one may be absent. addLicense skips a
                // null license or a license that has no file.
                if (rootConfig.getLicense() != null) {
                    addLicense(zipper, rootConfig.getLicense().getFisheyeLicense());
                    addLicense(zipper, rootConfig.getLicense().getCrucibleLicense());
                }

                // The archive holds config.xml at the root, the data directory under var/data and
                // license files by name at the root.
                zipper.add(new Path("config.xml"), rootConfig.getConfigFile());
                zipper.add(new Path("var/data") , AppConfig.getDataDir());
                
                OutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(backupFile));
                    zipper.zip(out);
                } finally {
                    IOHelper.close(out);
                }
            } finally {
                rootConfig.openDB();
                if (AppConfig.isCrucible()) {
                    getCrucibleBridge().startup();
                }
            }
        }

        statusLogger.info("Saved backup to: " + backupFile.getAbsolutePath());
    }

    private void addLicense(Zipper zipper, EvbevexLicenseWrapper license) {
        if (license == null) {
            return;
        }
        File file = license.getLicenseFile();
        if (file == null) {
            return;
        }
        zipper.add(new Path(file.getName()), file);
    }

    /**
     * "Back up the current FishEye/Crucible instance. The backup is a zip file,
     * with the file name including a timestamp. The backup is placed in the
     * 'backup' subdirectory of the instance directory."
     * @return a zipped backup file from the fisheye instance
     * @throws IOException if problem zipping or accessing backupfile
     * @throws com.evbevex.fisheye.rep.DbException if problem accessing DB
     * @throws com.evbevex.fisheye.config.ConfigException if problem accessing config
     */
    public File backup() throws IOException, DbException, ConfigException {
        AppConfig.getsConfig();

        // The file is named backup_ plus a timestamp to the second, inside the instance's backup
        // directory. Two backups within one second target the same file.
        File backupDir = new File(AppConfig.getInstanceDir(), "backup");

        String filename = "backup_" + format.format(new Date());
        File backupFile = new File(backupDir, filename + ".zip");
        backup(backupFile);
        return backupFile;
    }
}
