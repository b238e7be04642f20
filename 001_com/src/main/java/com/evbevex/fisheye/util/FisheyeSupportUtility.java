/*
 * Builds a support zip of this instance's files. Flags choose whether config.xml, the user plugins
 * directory and log files are included, and entries are named by their paths under the instance.
 * The no-file overload picks a timestamped name under var/tmp/support and delegates to the other
 * overload.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.filefilter.RegexFileFilter;

public class FisheyeSupportUtility {

    /**
     * Produces hyphen-separated year, month, day, hour, minute and second, so the generated names
     * sort by time.
     */
    private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public FisheyeSupportUtility() {
    }

    /**
     * @param supportZipFile where to create this fisheye instance's support zip
     * @throws IOException error during zip
     */
    public void createSupportZip(File supportZipFile, boolean includeLogs, boolean includeConfig, boolean includePlugins)
            throws IOException, ConfigException {

        // Parent directories and the target file are created before any entries are gathered.
        IOHelper.mkdirs(supportZipFile.getParentFile());
        IOHelper.createNewFile(supportZipFile);

        RootConfig rootConfig = AppConfig.getsConfig();

        Zipper zipper = new Zipper(Logs.APP_LOG);
        

        if (includeConfig) {
          zipper.add(new Path("config.xml"), rootConfig.getConfigFile());
        }

        File plugins = new File(AppConfig.getInstanceDir(), "var/plugins/user");
        // Plugins are included only when both the flag is set and the directory exists.
        if (plugins.exists() && includePlugins) {
        	zipper.add(new Path("var/plugins/user"), plugins);
        }

        if (includeLogs) {
            File logs = AppConfig.getLogDir();

            // Matches names starting with "fisheye" and containing ".log." followed by anything,
            // such as "fisheye-debug.log.1". A bare "fisheye.log" does not match.
            File[] files = logs.listFiles((FileFilter) new RegexFileFilter("^fisheye.*\\.log\\..*"));

            for (int i = 0; i < files.length; i++) {
                zipper.add(new Path("var/log/" + files[i].getName()), files[i]);
            }

            // fisheye.out does not match the pattern above, so it is added on its own when
            // present.
            File fisheyeOut = new File(logs.getAbsolutePath(), "fisheye.out");
            if (fisheyeOut.exists()) {
                zipper.add(new Path("var/log/fisheye.out"), fisheyeOut);
            }
        }

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(supportZipFile));
            zipper.zip(out);
        } finally {
          IOHelper.close(out);
        }

        Logs.APP_LOG.info("Saved Support Zip to: " + supportZipFile.getAbsolutePath());
    }

    /**
     * @return support .zip file for this fisheye instance
     * @throws IOException error during zip creation
     */
    public File createSupportZip(boolean includeLogs, boolean includeConfig, boolean includePlugins)
            throws IOException, ConfigException {

        // The default location is relative to the instance directory; the first overload creates
        // it if missing.
        File supportDir = new File(AppConfig.getInstanceDir(), "var/tmp/support");

        String filename = "fisheye_support_" + format.format(new Date());
        File supportZipFile = new File(supportDir, filename + ".zip");
        createSupportZip(supportZipFile,includeLogs,includeConfig, includePlugins);
        return supportZipFile;
    }

}
