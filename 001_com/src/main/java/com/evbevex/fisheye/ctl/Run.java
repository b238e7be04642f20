/*
 * Starts the server process from the command line. mainImpl runs a fixed sequence of steps and
 * returns 1 at the first failure, which main turns into the process exit status. It sets JVM
 * properties and logging, then takes an instance lock and reads the shared arguments. Next it
 * loads the configuration file and license and starts the root configuration. Then it builds the
 * control service and web server, registers both with AppConfig, starts them in that order, and
 * starts the repositories last. Messages made before logging exists are queued in earlyLog and
 * replayed by sysinfo.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.crucible.fisheye.CrucibleBridgeImplementation;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.license.LicenseException;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.ProductUpdatePoller;
import com.evbevex.fisheye.web.WebServer;
import com.evbevex.fisheye.web.util.InetAddrPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.mortbay.util.MultiException;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

public class Run extends BaseCommand {

    /**
     * Filled by initJVM, which runs before setupLogging; sysinfo replays the entries through the
     * application log and then clears the list, so each is logged once.
     */
    private static final List<String> earlyLog = new LinkedList<String>();

    /**
     * System.exit is called only when mainImpl reports failure; a zero code lets main return
     * normally without exiting.
     */
    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    /**
     * Returns 0 once the control service, web server and repositories have been started, or 1 at
     * the first step that fails, after logging or printing the reason. The config must load before
     * the license is read and before rootConfig.start. The shutdown service and web server are
     * registered with AppConfig before CrucibleBridgeImplementation.initalize runs.
     */
    public static int mainImpl(String[] args) {
        // General initialization, including log4j setup
        initJVM();
        setupLogging(false);

        if (AppConfig.isCrucible()) {
        }

        // A null lock means another running instance was detected; on success the lock is handed
        // to ShutdownService further down.
        InstanceLock lock = InstanceLock.acquireLock();
        if (lock == null) {
            Logs.APP_LOG.error("Another instance of FishEye seems to be running");
            return 1;
        }

        // Slightly more specific initialization, including reading the command line args
        List<String> argList = new LinkedList<String>(Arrays.asList(args));
        // Arrays.asList is fixed-size, so the arguments are copied into a LinkedList that
        // handleCommonArguments may change; a false result ends startup with code 1.
        if (!handleCommonArguments(argList, System.err)) {
            return 1;
        }

        // Runs after setupLogging, so the early messages queued by initJVM reach a configured log.
        sysinfo();

        // Prepare native libraries
        NativeLibrarySetup.setup();

        RootConfig rootConfig = AppConfig.getsConfig();
        // Checking isFile first gives a missing path or a directory its own message instead of an
        // IOException from load.
        if (!AppConfig.getConfigurationFile().isFile()) {
            String msg = "Configuration path doesn't point to a file: " + AppConfig.getConfigurationFile();
            System.err.println(msg);
            Logs.APP_LOG.error(msg);
            return 1;
        }

        try {
            rootConfig.load(AppConfig.getConfigurationFile());
        } catch (IOException e) {
            System.err.println("Problem reading config file: " + e.getMessage());
            Logs.APP_LOG.info("IOE", e);
            return 1;
        } catch (ConfigException e) {
            System.err.println("Problem with config file: " + e.getMessage());
            Logs.APP_LOG.info("CE", e);
            return 1;
        }

        // The SID is read before loadLicense so it can be quoted in the renewal message even when
        // the license fails to load.
        String sid = rootConfig.getConfig().getLicense().getSID();
        if (!rootConfig.getAdminConfig().haveDoneInitialSetup()) {
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("=======================================================");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("Welcome to FishEye!");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("You need to configure an admin password and enter your");
            Logs.CONSOLE.info("license key. You can do this by accessing FishEye through");
            Logs.CONSOLE.info("a web browser:");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("http://hostipaddress:8060/");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("Alternatively you can edit config.xml, refer to the");
            Logs.CONSOLE.info("FishEye administration guide for more infotmation:");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("http://confluence.atlassian.com/x/N4CDBQ");
            Logs.CONSOLE.info("");
            Logs.CONSOLE.info("=======================================================");
            Logs.CONSOLE.info("");
        }

        // A LicenseException is reported but not fatal, so startup continues and the license below
        // is checked for null.
        try {
            rootConfig.loadLicense();
        } catch (LicenseException e) {
            System.err.println(e.getMessage());
            System.err.println(" Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license,\n" +
                               "     or visit http://www.atlassian.com/fisheye/renew to renew your license.");
            Logs.APP_LOG.info("LE", e);
            // continue starting up without a valid license
        }

        LicenseInfo license = rootConfig.getLicense();
        // Prints the owner of the first license type that has an owner statement, then at most one
        // status line. Terminated is tested before expired, and expired before a future expiry, so
        // a terminated license is never also reported as expired.
        if (license != null) {
            if (license.getFisheyeLicense().getOwnerStatement() != null)
                Logs.CONSOLE.info(license.getFisheyeLicense().getOwnerStatement() + " (" + license.getFisheyeLicense().getPublicID() + ")");
            else if (license.getCrucibleLicense() != null && license.getCrucibleLicense().getOwnerStatement() != null)
                Logs.CONSOLE.info(license.getCrucibleLicense().getOwnerStatement() + " (" + license.getCrucibleLicense().getPublicID() + ")");
            if (license.isTerminated()) {
                Logs.CONSOLE.info("Your license has been terminated (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                Logs.CONSOLE.info("Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license.");
            } else if (license.isExpired()) {
                Logs.CONSOLE.info("Your license has expired (" + DateHelper.toGmtString(license.getSoftExpiryValue()) + ").");
                Logs.CONSOLE.info("Please visit http://my.atlassian.com and quote " + sid + " to obtain a valid license.");
            } else if (license.expires()) {
                Logs.CONSOLE.info("Your license expires in " + DateHelper.age(license.getSoftExpiry(), System.currentTimeMillis()));
            }
        }

        try {
            // Can fail with a config, I/O or database error, and each one stops startup with its
            // own message.
            rootConfig.start();
        } catch (IOException e) {
            System.err.println("Problem reading config file: " + e.getMessage());
            Logs.APP_LOG.info("IOE", e);
            return 1;
        } catch (ConfigException e) {
            System.err.println("Problem with config file: " + e.getMessage());
            Logs.APP_LOG.info("CE", e);
            return 1;
        } catch (DbException e) {
            System.err.println("Problem starting FishEye: " + e.getMessage());
            Logs.APP_LOG.info("DBE", e);
            return 1;
        }

        // Only when noSlurp is set is each repository handle told to skip its background updater
        // on init; this happens before startRepositories at the end.
        if (AppConfig.noSlurp) {
            RepositoryManager repositoryManager = rootConfig.getRepositoryManager();
            for (RepositoryHandle rep : repositoryManager.getHandles()) {
                rep.setDisableBackgroundUpdaterOnInit(AppConfig.noSlurp);
            }
        }

        String ctlBind = rootConfig.getControlBind();

        ShutdownService shutdown;
        try {
            // Parsing the bind string here only resolves the address; the control socket is opened
            // later by shutdown.start.
            shutdown = new ShutdownService(new InetAddrPort(ctlBind), lock);
        } catch (UnknownHostException e) {
            Logs.APP_LOG.error("Unknown host error binding control port: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        }
        AppConfig.setShutdown(shutdown);

        WebServer ws;
        try {
            ws = new WebServer();
        } catch (UnknownHostException e) {
            Logs.APP_LOG.error("Unknown host error binding web port: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        } catch (IOException e) {
            Logs.APP_LOG.error("Could not create webserver: " + e.getMessage());
            Logs.APP_LOG.debug("startup stacktrace", e);
            return 1;
        }
        AppConfig.setWebServer(ws);
        // The shutdown service keeps the web server so that a shutdown through the control port
        // can reach it.
        shutdown.setWebServer(ws);

        // Failure here is reported through logStartupException and ends startup before either
        // server is started.
        if (AppConfig.isCrucible()) {
            Logs.CONSOLE.debug("starting Crucible database...");
            try {
                CrucibleBridgeImplementation.initalize();
            } catch (ConfigException e) {
                Logs.APP_LOG.debug("startup stacktrace", e);
                logStartupException(e);
                return 1;
            }
        }

        // A configured interval below minInterval is replaced by minInterval. If the configured
        // value fails to parse, the default of Interval(1L, Interval.DAYS) is used, and the clamp is skipped
        // because it sits inside the same try.
        Interval minInterval = new Interval(1L, Interval.MINUTES);
        // For example, a configured interval of 30 seconds compares below minInterval, so
        // compareTo returns a positive value and the poller runs every minute.
        if (rootConfig.getConfig().getCheckForUpdates().getEnabled()) {
            Interval interval = new Interval(1L, Interval.DAYS);
            try {
                interval = new Interval(rootConfig.getConfig().getCheckForUpdates().getInterval());
                interval = minInterval.compareTo(interval) > 0 ? minInterval : interval;
            } catch (NumberFormatException e) {
                Logs.CONSOLE.warn("Invalid interval specified for <checkForUpdates/>. Using " + interval.toString());
            }
            ProductUpdatePoller.getInstance().enable(rootConfig.getConfig().getCheckForUpdates().getUrl(), interval);
            Logs.CONSOLE.info("Periodic polling for software updates is enabled (interval is " + interval + ").");
        } else {
            Logs.CONSOLE.info("Periodic polling for software updates is disabled.");            
        }

        // The control server starts before the web server. A BindException gets a message naming
        // the configured bind address, and any other failure gets a generic one.
        try {
            Logs.CONSOLE.debug("starting control server...");
            shutdown.start();
        } catch (BindException e) {
            Logs.APP_LOG.error("Could not bind control port '" + ctlBind + "' :  " + e.getMessage());
            return 1;
        } catch (Exception e) {
            Logs.APP_LOG.error("Could not create control server: " + e.getMessage());
            return 1;
        }

        try {
            Logs.CONSOLE.debug("starting server...");
            // Any exception, including a MultiException holding several failures, is passed to
            // logStartupException so each cause is logged.
            ws.start();

            Logs.CONSOLE.info("Server started on " + ws.getDesc() + " (control port on " + ctlBind + ")");
        } catch (Exception e) {
            Logs.APP_LOG.debug("startup stacktrace", e);
            logStartupException(e);
            return 1;
        }

        // Repositories are started only after both servers are running.
        rootConfig.startRepositories();

        return 0;
    }

    /**
     * Asks Spring's singleton bean factory locator for the bootstrap context and calls getFactory
     * on it, which creates that context on first access.
     */
    private static void initSpringBootstrap() {
        BeanFactoryLocator bfl = ContextSingletonBeanFactoryLocator.getInstance();
        bfl.useBeanFactory("com.atlassian.fisheye.bootstrapContext").getFactory();
    }

    /**
     * Walks a MultiException recursively, so each nested throwable gets its own error line. Any
     * other throwable logs only its message, and the call sites log the stack trace at debug
     * level.
     */
    private static void logStartupException(java.lang.Throwable e) {
        if (e instanceof MultiException) {
            final MultiException me = (MultiException) e;
            for (Object o : me.getThrowables()) {
                Throwable ne = (Throwable) o;
                logStartupException(ne);
            }
        }
        else {
            Logs.APP_LOG.error("Could not start server: " + e.getMessage());
        }
    }

    /**
     * Runs before logging is set up, so its notes go to earlyLog and System.err. A
     * system.properties file in the instance directory is loaded on top of the current system
     * properties, replacing keys with the same name. A load failure is reported but does not stop
     * startup.
     */
    private static void initJVM() {

        // Use the Xerces SAX parser factory for validating parsers
        System.setProperty("com.bluecast.xml.ValidatingSAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");

        // CXF needs this to log using log4j instead of java.util.logging
        System.setProperty("org.apache.cxf.Logger", "com.evbevex.fisheye.logging.CxfLog4jLogger");

        // Specify custom system.properties file to override system properties.
        final File f = new File(AppConfig.getInstanceDir(), "system.properties");
        if (f.isFile()) {
            earlyLog.add("Loading custom system.properties " + f);
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                System.getProperties().load(in);
            } catch (Exception e) {
                String msg = "WARN: problem loading custom system properties " + f + " : " + e.getMessage();
                earlyLog.add(msg);
                System.err.println(msg);
                e.printStackTrace();
            } finally {
                IOHelper.close(in);
            }
        }
    }

    /**
     * Logs the build line, flushes the queued early messages, and then writes one debug line with
     * the JVM vendor and version, Java home, operating system and memory limit.
     */
    private static void sysinfo() {
        if (AppConfig.isCrucible())
            Logs.CONSOLE.info("Crucible 1.6.6 (including FishEye 1.6.6) (build-375), Built on 2009-02-12");
        else
            Logs.CONSOLE.info("FishEye 1.6.6 (build-375), Built on 2009-02-12");
        if (!earlyLog.isEmpty()) {
            Iterator i = earlyLog.iterator();
            while (i.hasNext()) {
                String msg = (String) i.next();
                Logs.APP_LOG.info("earlier: " + msg);
            }
            earlyLog.clear();
        }

        // maxMemory returns Long.MAX_VALUE when there is no limit, which is logged as nolimit.
        // Otherwise bytes are divided by 1024 twice, so 536870912 bytes prints as 512MB.
        long maxmem = Runtime.getRuntime().maxMemory();

        Logs.DEBUG_LOG.info("Logging started ("
                + System.getProperty("java.vm.vendor", "-") + "|"
                + System.getProperty("java.vm.version", "-") + "|"
                + System.getProperty("java.home", "-") + "|"
                + System.getProperty("os.name", "-") + "|"
                + System.getProperty("os.arch", "-") + "|"
                + System.getProperty("os.version", "-") + "|"
                + "maxmem=" + ((maxmem == Long.MAX_VALUE) ? "nolimit" : ((maxmem / 1024 / 1024) + "MB"))
                + ")");
    }
}
