/*
 * Combines the required first license and the optional second license into the answers the
 * application needs: validation, product name, expiry and maintenance dates, owner footer text and
 * how far user limits are exceeded. Most flags are true when either license sets them. Date values
 * take the earlier of the two, with 0 or Long.MAX_VALUE meaning there is none. Excess-user counts
 * query a UserManager, which by default is the one from AppConfig.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.File;
import java.util.Date;

/**
 * This is in practice a wrapper for multiple evbevex com.evbevex.licenses taken from distinct tools
 *
 */
public class LicenseInfo {

    private final FishEyeLicense feLicense; //must be present
    private final CrucibleLicense cruLicense; // optional

    private final int MAX_DAYS_BEFORE_RENEWAL_MESSAGE = 30;
    private static final long MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24; //BUG: does not handle switching to/from daylight savings

    public LicenseInfo(FishEyeLicense feLicense, CrucibleLicense cruLicense) {
        this.feLicense = feLicense;
        this.cruLicense = cruLicense;
    }

    /**
     * The missing-license check runs first so that cruLicense is non-null when it is validated. A
     * second license with zero seats is rejected even when its build limit passes.
     */
    public void validate(boolean isCrucible) throws LicenseException {
        // normally, you can always run fisheye.
        // However, if the user is running with crucible present then you do require Crucible.
        if (isCrucible && cruLicense == null) {
            throw new LicenseException("You need a Crucible license to run Crucible.");
        }
        feLicense.validateForCurrentBuild();
        if (isCrucible) {
            cruLicense.validateForCurrentBuild();
            if (cruLicense.getSeats() == 0) {
                throw new LicenseException("Due to a change in the licencing mechanism, you will need to re-download your license from the Atlassian website.");
            }
        }
    }

    /**
     * The second license's product name wins whenever it is present.
     */
    public String getProductName() {
        return cruLicense != null ? cruLicense.getProductName() : feLicense.getProductName();
    }

    /**
     * A file of 0 or 1 bytes counts as absent.
     */
    public boolean isJspSourceEdition() {
        File index_jsp = new File(AppConfig.getAppHome(), "content/index.jsp");
        return index_jsp.isFile() && index_jsp.length() > 1;

    }

    public  FishEyeLicense getFisheyeLicense() {
        return feLicense;
    }

    public CrucibleLicense getCrucibleLicense() {
        return cruLicense;
    }

    public boolean isTerminated() {
        return feLicense.isTerminated() || (cruLicense != null && cruLicense.isTerminated());
    }

    public boolean isExpired() {
        return feLicense.isExpired() || (cruLicense != null && cruLicense.isExpired());
    }

    public boolean isMaintenanceExpired() {
        return feLicense.isMaintenanceExpired() || (cruLicense != null && cruLicense.isMaintenanceExpired());
    }

    public boolean expires() {
           return feLicense.expires() || (cruLicense != null && cruLicense.expires());
       }

    public boolean getExpires() {
        return expires();
    }

    /**
     * For example, if only the second license expires, with soft expiry T, the result is T. If
     * neither expires, the result is 0, not Long.MAX_VALUE.
     */
    public long getSoftExpiry() {
        long val = Long.MAX_VALUE;
        if (feLicense.expires()) {
            val = feLicense.getSoftExpiry();
        }
        if (cruLicense != null && cruLicense.expires()) {
            val = Math.min(val, cruLicense.getSoftExpiry());
        }
        return val == Long.MAX_VALUE ? 0 : val;
    }

    public boolean getShowExpiryMessage() {
        // The threshold is 30 × 86,400,000 = 2,592,000,000 ms. With no maintenance expiry the
        // remaining time is close to Long.MAX_VALUE, so this is false.
        return getMillisUntilMaintExpiry() <= MAX_DAYS_BEFORE_RENEWAL_MESSAGE * MILLIS_IN_A_DAY;
    }

    public String getExpiryMessage() {
        String message;
        if (isMaintenanceExpired()) {
            message = "Your maintenance has expired.";
        } else {
            // Rounds up, so 1.5 days remaining shows "2 days" and 0.2 days shows "1 day".
            int days = (int) Math.ceil(getMillisUntilMaintExpiry() / (double) MILLIS_IN_A_DAY);
            message = "You have " + days + " " + ExpressionUtil.pluralise("day", "days", days) + " before your maintenance expires.";
        }
        return message;
    }

    /**
     * Takes the earlier maintenance expiry of the two. It is negative once that date has passed
     * and near Long.MAX_VALUE when neither license has one.
     */
    public long getMillisUntilMaintExpiry() {
        long expiry = Long.MAX_VALUE;
        if (feLicense.maintenanceExpires()) {
            expiry = feLicense.getMaintExpiry();
        }
        if (cruLicense != null && cruLicense.maintenanceExpires()) {
            expiry = Math.min(expiry, cruLicense.getMaintExpiry());
        }
        return expiry - System.currentTimeMillis();
    }

    /**
     * Same rule as getSoftExpiry: the earlier of the expiring licenses, or 0 when neither expires.
     */
    public long getHardExpiry() {
        long val = Long.MAX_VALUE;
        if (feLicense.expires()) {
            val = feLicense.getHardExpiry();
        }
        if (cruLicense != null && cruLicense.expires()) {
            val = Math.min(val, cruLicense.getHardExpiry());
        }
        return val == Long.MAX_VALUE ? 0 : val;
    }

    public Date getSoftExpiryValue() {
        return new Date(getSoftExpiry());
    }

    public Date getHardExpiryValue() {
        return new Date(getHardExpiry());
    }

    /**
     * The second license's owner is used only when that license wants it shown, and otherwise the
     * first license's owner.
     */
    public String getOwnerStatement() {
        if (cruLicense != null && cruLicense.getShowOwnerInFooter()) {
            return cruLicense.getOwnerStatement();
        } else {
            return feLicense.getOwnerStatement();
        }
    }

    public String getPublicID() {
        return feLicense.getPublicID();
    }

    public boolean getShowOwnerInFooter() {
        return feLicense.getShowOwnerInFooter() || (cruLicense != null && cruLicense.getShowOwnerInFooter());
    }

    /**
     * Takes the earlier limit. It is null only when neither license has a limit, and one null side
     * leaves the other side's limit.
     */
    private Long getLatestBuildAllowed() throws LicenseException {
        Long a = feLicense.getLatestBuildAllowed();
        Long b = cruLicense == null ? null : cruLicense.getLatestBuildAllowed();
        if (a == null) return b;
        if (b == null) return a;
        return Math.min(a, b);
    }

    public Date getLatestBuildAllowedValue() throws LicenseException {
        Long t = getLatestBuildAllowed();
        return t == null ? null : new Date(t);
    }

    public boolean getShouldHassle() {
        return feLicense.getShouldHassle() || (cruLicense != null && cruLicense.getShouldHassle());
    }

    public int getExcessFEUsers()
            throws DbException {
        return getExcessFEUsers(AppConfig.getsConfig().getUserManager());
    }

    /**
     * The result is 0 when users are not limited and can be negative. For example, 8 users with 10
     * allowed gives -2.
     */
    public int getExcessFEUsers(UserManager um) throws DbException {
        int excess = 0;
        if (getFisheyeLicense().isNumberOfUsersLimited()) {
            int userCount = um.getUserCount();
            int usersAllowed = getFisheyeLicense().getMaxNumberOfUsers();
            excess = userCount - usersAllowed;
        }
        return excess;
    }


    public int getExcessCruUsers()
            throws DbException {
        return getExcessCruUsers(AppConfig.getsConfig().getUserManager());
    }

    /**
     * Only users enabled for the second product count here, checked against that license's own
     * limit.
     */
    public int getExcessCruUsers(UserManager um)
            throws DbException {
        int excess = 0;
        if (getCrucibleLicense() != null && getCrucibleLicense().isNumberOfUsersLimited()) {
            int userCount = um.getAllCrucibleEnabledUsernames().size();
            int usersAllowed = getCrucibleLicense().getMaxCrucibleUsers();
            excess = userCount - usersAllowed;
        }
        return excess;
    }

}
