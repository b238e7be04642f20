/*
 * Holds the application's named log4j loggers and decides where their output goes. configure
 * replaces the root appenders with a console appender and a daily-rolling fisheye.out file, gives
 * CONSOLE its own bare console output, and sends DEBUG_LOG and PERF_LOG to a shared
 * fisheye-debug.log. makeAnonymousLogger hands out silenced loggers with unique names, and
 * makeTestAppender builds a writer appender filtered by NDC.
 */
package com.evbevex.fisheye.logging;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

public class Logs {

    public static final Logger APP_LOG = Logger.getLogger("fisheye.app");
    public static final Logger CONSOLE = Logger.getLogger("fisheye.console");
    public static final Logger DEBUG_LOG = Logger.getLogger("fisheye.debug");
    public static final Logger PERF_LOG = Logger.getLogger("fisheye.perf");
    public static final Logger MAIL_LOG = Logger.getLogger("fisheye.mail");
    public static final Logger CRUC_NTF_LOG = Logger.getLogger("crucible.notification");

    public static final String FILE_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %c %x - %m%n";

    private static int anonymousCount = 0;

    public static class Warnings {
        public static boolean warnMailerNotConfiguredJustOnce = true;
    }

    /**
     * Console gets CONSOLE output (and warnings of the other logs); the files under the instance's
     * log directory (the instance's var/log) get everything at INFO, or DEBUG when debug is set.
     */
    public static void configure(File logDir, boolean debug) {
        Logger root = Logger.getRootLogger();
        // The appenders of root, and of CONSOLE below, are cleared first, so calling configure
        // again does not print their messages twice.
        root.removeAllAppenders();
        root.setLevel(debug ? Level.DEBUG : Level.INFO);

        ConsoleAppender console = new ConsoleAppender(new PatternLayout("%d{HH:mm:ss} %-5p - %m%n"));
        // Without debug the console shows only WARN and above from the other logs, while the file
        // still receives INFO.
        console.setThreshold(debug ? Level.DEBUG : Level.WARN);
        root.addAppender(console);
        // CONSOLE does not pass events to root, so its messages appear once, bare, on the console
        // and not in fisheye.out.
        CONSOLE.setAdditivity(false);
        CONSOLE.setLevel(Level.INFO);
        CONSOLE.removeAllAppenders();
        CONSOLE.addAppender(new ConsoleAppender(new PatternLayout("%m%n")));

        // The result of mkdirs is ignored; a directory that cannot be made shows up as the
        // IOException below.
        logDir.mkdirs();
        try {
            root.addAppender(new DailyRollingFileAppender(new PatternLayout(FILE_PATTERN),
                    new File(logDir, "fisheye.out").getPath(), "'.'yyyy-MM-dd"));
            // DEBUG_LOG and PERF_LOG share one appender instance, so both write to the same file.
            Appender debugFile = new DailyRollingFileAppender(new PatternLayout(FILE_PATTERN),
                    new File(logDir, "fisheye-debug.log").getPath(), "'.'yyyy-MM-dd");
            DEBUG_LOG.addAppender(debugFile);
            PERF_LOG.addAppender(debugFile);
        } catch (IOException e) {
            CONSOLE.warn("Could not open log files in " + logDir + ": " + e.getMessage());
        }
        // This runs even when the files failed to open. It cuts PERF_LOG off from root, so its
        // output never reaches fisheye.out or the console.
        PERF_LOG.setAdditivity(false);
        PERF_LOG.setLevel(debug ? Level.DEBUG : Level.INFO);
    }

    public static Logger makeAnonymousLogger() {
        int id;
        synchronized (Logs.class) {
            // The counter is raised under the class lock so that concurrent callers get distinct
            // names, starting at fisheye.anonymous.1.
            id = ++anonymousCount;
        }
        Logger logger = Logger.getLogger("fisheye.anonymous." + id);
        logger.setAdditivity(false);
        // With level OFF and no additivity the logger drops everything until a caller changes its
        // level or adds an appender.
        logger.setLevel(Level.OFF);
        return logger;
    }

    /**
     * Writes to the given writer only the events logged while the given NDC is on the thread's stack.
     */
    public static Appender makeTestAppender(Writer writer, final String ndc, Layout layout) {
        WriterAppender appender = new WriterAppender(layout != null ? layout : new PatternLayout("%d{HH:mm:ss} %-5p %m%n"), writer);
        appender.setImmediateFlush(true);
        appender.addFilter(new Filter() {
            public int decide(LoggingEvent event) {
                String eventNdc = event.getNDC();
                // indexOf finds the NDC anywhere in the event's context, so nested contexts that
                // contain it pass too. Events with no NDC are denied, and NEUTRAL leaves the
                // decision to any later filter.
                return eventNdc != null && eventNdc.indexOf(ndc) >= 0 ? Filter.NEUTRAL : Filter.DENY;
            }
        });
        return appender;
    }
}
