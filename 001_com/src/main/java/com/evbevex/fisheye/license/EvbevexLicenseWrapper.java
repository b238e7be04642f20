/*
 * Adds build-date and upgrade checks on top of a decoded base license and remembers the file it
 * came from. getLatestBuildAllowed picks the maintenance expiry, or else the issue time plus an
 * upgrade-span property. validateForCurrentBuild compares that limit, plus a week of slack, with a
 * fixed build date and throws a LicenseException whose text comes from getInvalidBuildMessage. The
 * other methods derive nag and footer flags from the wrapped license's expiry state and
 * properties.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.license.EvbevexLicense;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A common superclass for wrapping across different Evbevex products
 *
 */
public abstract class EvbevexLicenseWrapper extends EvbevexLicense {
    /**
     * isUnlimitedUsers treats a limit of 0 or any value at or above this as no limit.
     */
    private final int UNLIMITED_MAX_USERS_SENTINEL = 10000;
    private final File licenseFile;

    protected EvbevexLicenseWrapper(EvbevexLicense evbevexLicense, File licenseFile) {
        super(evbevexLicense);
        this.licenseFile = licenseFile;
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    /**
     * Non-expiring licenses are never nagged and expired ones always are. An expiring license that
     * is still valid is nagged once 14 days (1,209,600,000 ms) have passed since issue.
     */
    public boolean getShouldHassle() {
        if (!expires()) {
            return false;
        }
        if (isExpired()) {
            return true;
        }
        // Hassle expiring licenses once two weeks have passed since they were issued.
        long grace = 14 * 86400 * 1000;
        long now = System.currentTimeMillis();
        return (getIssuedTime() + grace) < now;
    }

    /**
     * The date is fixed in code and parsed with US rules in the JVM's default time zone, so a
     * ParseException cannot happen with this literal.
     */
    protected long getOurBuildDate() throws LicenseException {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date t = df.parse("2009-02-12");
            return t.getTime();
        } catch (ParseException e) {
            throw new LicenseException("Error parsing internal license date");
        }
    }

    /**
     * Returns null when there is neither a maintenance expiry nor a span property, and callers
     * treat null as no upgrade limit.
     */
    public Long getLatestBuildAllowed() throws LicenseException {
        if (maintenanceExpires()) {
            return getMaintExpiry();
        }
        Long span = getUpgradeSpan();
        if (span != null) {
            return getIssuedTime() + span;
        }
        return null;
    }

    /**
     * A missing property gives null, and a non-numeric value throws instead of being ignored.
     */
    private Long getUpgradeSpan() throws LicenseException {
        String s = getProperty("fisheye.upgradespan");
        if (s == null) return null;
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            throw new LicenseException("Internal license problem, span not int", e);
        }
    }

    public String getOwnerStatement() {
        return getProperty("owner");
    }

    /**
     * A week of slack is 604,800,000 ms, so a build dated up to 7 days after the limit still
     * passes. A build dated one ms later than that throws.
     */
    public void validateForCurrentBuild() throws LicenseException {
        Long latestBuildAllowed = getLatestBuildAllowed();
        if (latestBuildAllowed != null) {
            long buildDate = getOurBuildDate();
            long slack = 1000 * 86400 * 7;
            if (buildDate > (latestBuildAllowed + slack)) {
                throw new LicenseException(getInvalidBuildMessage(latestBuildAllowed));
            }
        }
    }

    /**
     * A LicenseException here is swallowed and leaves the limit null, so the overload returns
     * null.
     */
    public String getInvalidBuildMessage() {
        Long latestBuildAllowed = null;
        try {
            latestBuildAllowed = getLatestBuildAllowed();
        } catch (LicenseException e) {
            // ignore
        }
        return getInvalidBuildMessage(latestBuildAllowed);
    }

    /**
     * A null limit yields a null message rather than text.
     */
    public String getInvalidBuildMessage(Long latestBuildAllowed) {
        if (latestBuildAllowed == null) return null;
        return "Upgrades for your " + getProductName() + " license ended " + DateHelper.toGmtString(new Date(latestBuildAllowed)) +
                ", and this version was built " + "2009-02-12";
    }

    /**
     * Expiring licenses always show the owner, and non-expiring ones show it only when the verbose
     * property is true.
     */
    public boolean getShowOwnerInFooter() {
        return getBooleanProperty("owner.verbose1") || expires();
    }

    /**
     * Get the boolean property represented by key, defaulting to false if the property is not a valid boolean
     *
     */
    protected boolean getBooleanProperty(String key) {
        String v = getProperty(key);
        return "true".equalsIgnoreCase(v);
    }

    /**
     * For example, 0 and 10000 both count as unlimited, while 9999 is a real limit.
     */
    protected boolean isUnlimitedUsers(int maxUsers) {
        return maxUsers == 0 || maxUsers >= UNLIMITED_MAX_USERS_SENTINEL;
    }
}
