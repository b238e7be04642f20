package com.evbevex.fisheye;

import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.ctl.ShutdownService;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.UserProfile;
import com.evbevex.fisheye.web.WebServer;
import com.evbevex.obfuscate.idbkexg52._AndOrSpace;
import com.evbevex.obfuscate.idbkexg52._Cu;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.app.Velocity;

/**
 * Hosts app-wide config and singletons
 */
public class AppConfig {

    /**
     * Keep things private and make RootConfig lazily initialised
     */
    private static class RootConfigLazySingleton {
        /**
         * RootConfig is built on the first getsConfig call, not when AppConfig loads. The JVM runs
         * the holder's class initialisation once.
         */
        static RootConfig sConfig = new RootConfig();
    }

//<editor-fold defaultstate="collapsed" desc="Config Fields">
    private static File configurationFile;
    private static File sAppHome;
    private static File sInstanceHome;
    private static WebServer webServer;
    private static ShutdownService shutdown;
    private static boolean testMode = false;
    // careful with any static variables in startup code - static init order
    // is trouble!
//</editor-fold>
    public static int DEFAULT_TAB_WIDTH = 8; // UI setting of last resort !
    public static boolean noSlurp = false;
    public static final int MINICHART_WIDTH = 300;
    public static final int MINICHART_HEIGHT = 220;
    public static final int BIGCHART_WIDTH = 700;
    public static final int BIGCHART_HEIGHT = 400;
    /**
     * Assigned in the static block below; lastModified starts from the same value.
     */
    public static final long START_TIME;

    public static void setTestMode() {
        testMode = true;
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static RootConfig getsConfig() {
        return RootConfigLazySingleton.sConfig;
    }

    public static void resetConfig(RootConfig c) {
        RootConfigLazySingleton.sConfig = c;
    }

    public static boolean isCrucible() {
        return FisheyeVersionInfo.CRUCIBLE_MODE;
    }
    
    public static boolean isCrucibleOnly() {
        // No license counts as not restricted to the review product.
        return getsConfig().getLicense() != null && getsConfig().getLicense().getFisheyeLicense().isCrucibleOnly();
    }

    public static void setWebServer(WebServer ws) {
        webServer = ws;
    }

    public static WebServer getWebServer() {
        return webServer;
    }

    public static ShutdownService getShutdown() {
        return shutdown;
    }

    public static void setShutdown(ShutdownService shutdown) {
        AppConfig.shutdown = shutdown;
    }

    public static String getProductName() {
        if (isCrucible()) {
            return "Crucible";
        } else {
            return "FishEye";
        }
    }

    public static class Hacks {
        public static boolean DISABLE_DIRTREE_EMPTY_CHECKS = false;
        public static boolean DISABLE_CONTENT_INDEXING = false;
    }

//<editor-fold defaultstate="collapsed" desc="code-change support">
    /**
     * lastModified value used to show when config data and structures were modified.
     */
    private static long lastModified;

    public static long getLastModified() {
        return lastModified;
    }

    public static void updateLastModified() {
        lastModified = System.currentTimeMillis();
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="directory setup">
    /**
     * The data dir holds long-lived persistant data, for example, repository specific indexes
     *
     * @return data root directory
     */
    public static File getDataDir() {
        // Data, log and tmp all live under <instance dir>/var. For instance dir X the data dir is
        // X/var/data.
        return new File(getVarDir(), "data");
    }

    public static File getVarDir() {
        return new File(getInstanceDir(), "var");
    }

    public static File getLogDir() {
        return new File(getVarDir(), "log");
    }

    public static File getTempDir() {
        return new File(getVarDir(), "tmp");
    }

    public static File getWebAppLocation() {
        return new File(getAppHome(), "content");
    }
//</editor-fold>

    static {
        // Test graphics environment
        try {
            // Touching AWT here makes display problems show at startup as a warning. Throwable is
            // caught because AWT setup can throw Errors, not only exceptions.
            Toolkit.getDefaultToolkit();
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        } catch (Throwable t) {
            Logs.APP_LOG.warn("Problem initing graphics environment, images may not render", t);
        }

        // Init Velocity once ( it is a singleton ), with its logging disabled
        Velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");

        // turn off caching in our various deps where possible
        _Cu.setPoolSize(0);
        _AndOrSpace.enableCommonSubexpressionCache(false);

        START_TIME = System.currentTimeMillis();
        lastModified = START_TIME;
    }

    public static File getAppHome() {
        // Resolved once and cached. Later changes to the system property are ignored unless
        // overrideAppHome is called.
        if (sAppHome == null) {
            String apphome = System.getProperty("fisheye.home");
            if (apphome != null) {
                sAppHome = new File(apphome).getAbsoluteFile();
            } else {
                sAppHome = new File(".").getAbsoluteFile();
            }
        }
        return sAppHome;
    }

    public static File getInstanceDir() {
        if (sInstanceHome == null) {
            String instanceHome = System.getProperty("fisheye.inst");
            if (instanceHome != null) {
                // Unlike app home this is not made absolute, so a relative value resolves against
                // the working directory.
                sInstanceHome = new File(instanceHome);
            } else {
                sInstanceHome = getAppHome(); // no instance dir given, fall back to the app home
            }
        }
        return sInstanceHome;
    }

    /**
     * Overrides the app and instance home directories.
     *
     * @param appHome  new location for our properties files, etc
     * @param instHome new location for the data/ directories
     */
    public static void overrideAppHome(File appHome, File instHome) {
        // A configuration file already cached by getConfigurationFile is not reset by this.
        sAppHome = appHome;
        sInstanceHome = instHome;
    }

//<editor-fold defaultstate="collapsed" desc="config stuff">
    public static File getConfigurationFile() {
        if (configurationFile == null) {
            // Cached after the first call, so it follows the instance dir in effect at that
            // moment.
            configurationFile = new File(getInstanceDir(), "config.xml").getAbsoluteFile();
        }
        return configurationFile;
    }

    public static void setConfigurationFile(File cf) {
        configurationFile = cf;
    }
//</editor-fold>



//<editor-fold defaultstate="collapsed" desc="time zone">
    public static TimeZone getUserTimeZone(HttpServletRequest request) {
        // Falls back to the configured zone when there is no request, no logged-in user, no
        // profile zone, or the profile lookup fails. TimeZone.getTimeZone gives GMT for an
        // unrecognised ID instead of null.
        TimeZone tz = null;
        if (request != null) {
            UserLogin user = getsConfig().getUserManager().getCurrentUser(request);
            if (user != null) {
                try {
                    UserProfile up = getsConfig().getUserProfileManager().getProfile(user.getUsername());
                    String preferedTZ = up.getEffectiveTimezone();
                    if (preferedTZ != null) {
                        tz = TimeZone.getTimeZone(preferedTZ);
                    }
                } catch (DbException e) {
                    // fall back to the configured time zone below
                }
            }
        }

        if (tz == null)
        tz = getsConfig().getTimezone();
        return tz;

    }
//</editor-fold>

}
