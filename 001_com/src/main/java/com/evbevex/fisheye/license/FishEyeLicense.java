/*
 * Reads a user limit and a crucible-only flag from the wrapped license's properties once, in the
 * constructor, and exposes them through plain getters.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.license.EvbevexLicense;

import java.io.File;

/**
 * Wraps a decoded EvbevexLicense as a FishEyeLicense, reading the FishEye specific
 * properties such as the maximum number of users and the Crucible-only flag.
 */
public class FishEyeLicense extends EvbevexLicenseWrapper {
    public static final String FREE_UPGRADES_SPAN_KEY = "fisheye.upgradespan";
    public static final String MAX_USERS_KEY = "fisheye.maxusers";

    public static final String CRUCIBLE_ONLY = "fisheye.crucibleonly";

    /**
     * Stays false when the key is absent. It stays true when the value cannot be parsed, and
     * maxUsers is then left at 0.
     */
    private boolean maxUsersLimited = false;
    private int maxUsers;

    private boolean crucibleOnly = false;

    public FishEyeLicense(EvbevexLicense evbevexLicense, File licenseFile) {
        super(evbevexLicense, licenseFile);

        setupProps();
    }

    /**
     * For example, "25" gives a limit of 25 users, "0" or "10000" give no limit, and "abc" logs a
     * warning but leaves the limit switched on.
     */
    private void setupProps() {
        String s = getProperty(MAX_USERS_KEY);
        if (!StringUtil.nullOrEmpty(s)) {
            maxUsersLimited = true;
            try {
                maxUsers = Integer.parseInt(s);
                maxUsersLimited = !isUnlimitedUsers(maxUsers);
            } catch (NumberFormatException e) {
                Logs.APP_LOG.warn("Problem parsing license: " + MAX_USERS_KEY, e);
            }
        }

        final String cruOnly = getProperty(CRUCIBLE_ONLY);
        // Only the exact lowercase "true" sets the flag, unlike getBooleanProperty, which ignores
        // case.
        if ("true".equals(cruOnly)) {
            crucibleOnly = true;
        }
    }

    public boolean isNumberOfUsersLimited() {
        return maxUsersLimited;
    }

    public int getMaxNumberOfUsers() {
        return maxUsers;
    }

    public boolean isCrucibleOnly() {
        return crucibleOnly;
    }
}
