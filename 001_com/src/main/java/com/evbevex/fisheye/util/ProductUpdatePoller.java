/*
 * Periodically fetches a release descriptor, parses it, and records whether it names a newer
 * release than the running one. enable replaces any scheduled job with a repeating task on a
 * daemon timer. Each run opens the URL plus a mode-dependent file name, parses it, and hands the
 * result to the synchronized checkForUpdates, which sets latestVersion and lastChecked. disable
 * cancels the job and clears the result. A single shared instance comes from a holder class,
 * initialised on first use of getInstance.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.license.LicenseException;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Poller class to check for new versions of FishEye and Crucible.
 *
 */
public class ProductUpdatePoller {

    private final FisheyeVersionInfo currentVersion;
    private final ProductUpdateInfoParser updateParser;

    private static class SingletonRef {
        static final ProductUpdatePoller ref = new ProductUpdatePoller(new FisheyeVersionInfo());
    }

    /**
     * A daemon thread, so a pending check does not keep the JVM running.
     */
    private final Timer timer = new Timer("ProductUpdatePoller", true);
    private TimerTask job = null;

    /**
     * Null means no newer release is known; isUpdateAvailable reads only this field.
     */
    private ProductUpdateInfo latestVersion = null;
    private Date lastChecked = null;

    protected ProductUpdatePoller(FisheyeVersionInfo currentVersion) {
        this.currentVersion = currentVersion;
        this.updateParser = new ProductUpdateInfoParser(currentVersion);
    }

    public static synchronized ProductUpdatePoller getInstance() {
        return SingletonRef.ref;
    }

    public boolean getUpdateAvailable() {
        return isUpdateAvailable();
    }

    public boolean isUpdateAvailable() {
        return latestVersion != null;
    }

    public ProductUpdateInfo getLatestVersion() {
        return latestVersion;
    }

    public Date getLastChecked() {
        return lastChecked;
    }


    public synchronized void enable(final String url, Interval interval) {
        // Cancelling first keeps at most one job scheduled. It also clears latestVersion, so a
        // result from an earlier URL is not reported.
        disable();
        job = new TimerTask() {
            public void run() {
                try {
                    checkForUpdates(url);

                } catch (Exception e) {
                    // Catching here matters because an exception escaping a TimerTask ends the
                    // Timer thread and every later run.
                    Logs.APP_LOG.error("Error while checking for newer versions from " + url + " (" + e.getMessage() + ")");
                }
            }
        };
        // The first check runs at once (delay 0); later ones repeat with a fixed delay of the
        // interval between runs.
        timer.schedule(job, 0, interval.getValueInMillis());
        Logs.APP_LOG.info("Now checking for new software releases every " + interval.toString());
    }

    public synchronized void disable() {
        if (job != null) {
            job.cancel();
            job = null;
        }
        latestVersion = null;
        Logs.APP_LOG.info("Automatic checking for new software releases ceased.");
    }

    public void checkForUpdates(String url) throws ProductUpdateParseException, IOException, LicenseException {
        // Appends one of two descriptor file names, chosen by AppConfig.isCrucible(). The reader
        // is closed in finally even when parsing throws.
        InputStreamReader reader = new InputStreamReader(URI.create(url
                                + (AppConfig.isCrucible() ? "/crucible.xml" : "/fisheye.xml"))
                                .toURL().openStream());
        try {
            checkForUpdates
                    (updateParser.parse(reader));
        } finally {
            reader.close();
        }
    }

    protected synchronized void checkForUpdates(ProductUpdateInfo update) {
        VersionNumber newNumber = new VersionNumber(update.getVersion());
        // Uses VersionNumber ordering. Only a descriptor version ranking above the running release
        // number counts as newer; an equal or older version clears latestVersion.
        if (newNumber.compareTo(new VersionNumber(currentVersion.getReleaseNum())) > 0) {
            // a newer release than the running one is available
            ProductUpdateInfo newVersion = new ProductUpdateInfo(update.getVersion(), update.getDownloadUrl(),
                    update.getNeedAdditionalMaintenance(), update.getBuildDate());
            // The console message is logged only when this release differs from the one already
            // recorded, so repeated polls that find the same release log it once.
            if (!newVersion.equals(latestVersion)) {
                Logs.CONSOLE.info(String.format
                        ("You are not running the latest version of %s. Latest version %s can be downloaded at: %s",
                                FisheyeVersionInfo.CRUCIBLE_MODE ? "Crucible" : "FishEye", update.getVersion(),
                                update.getDownloadUrl()));
                latestVersion = newVersion;
            }
        } else {
            latestVersion = null;
        }
        // Set after every successful parse, whether or not a newer release was found. A failed
        // fetch or parse throws before reaching here, so it leaves the time unchanged.
        lastChecked = new Date();
    }
}
