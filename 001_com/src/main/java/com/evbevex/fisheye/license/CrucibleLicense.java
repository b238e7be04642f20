/*
 * Reads the seat count from the crucible.maxusers property of the wrapped license when it is
 * built, and getSeats and getMaxCrucibleUsers both return it.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.license.EvbevexLicense;

import java.io.File;

/**
 * Wraps a decoded EvbevexLicense as the Crucible license, reading its seat count. A license
 * without a seat count has 0 seats.
 */
public class CrucibleLicense extends EvbevexLicenseWrapper {
    public static final String MAX_USERS_KEY = "crucible.maxusers";

    private int seats;

    public CrucibleLicense(EvbevexLicense evbevexLicense, File licenseFile) {
        super(evbevexLicense, licenseFile);

        String s = getProperty(MAX_USERS_KEY);
        if (!StringUtil.nullOrEmpty(s)) {
            try {
                seats = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // A value that does not parse as an int is logged and leaves seats at 0.
                Logs.APP_LOG.warn("Problem parsing license: " + MAX_USERS_KEY, e);
            }
        }
    }

    public int getSeats() {
        return seats;
    }

    public boolean isNumberOfUsersLimited() {
        // Both 0 and any count that isUnlimitedUsers accepts mean there is no limit: 25 seats is
        // limited unless isUnlimitedUsers(25) is true.
        return seats != 0 && !isUnlimitedUsers(seats);
    }

    public int getMaxCrucibleUsers() {
        return seats;
    }
}
