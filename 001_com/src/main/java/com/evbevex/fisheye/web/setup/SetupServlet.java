package com.evbevex.fisheye.web.setup;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.AdminConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.license.EvbevexLicenseWrapper;
import com.evbevex.fisheye.license.CrucibleLicense;
import com.evbevex.fisheye.license.FishEyeLicense;
import com.evbevex.fisheye.license.LicenseException;
import com.evbevex.fisheye.license.LicenseHolder;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.evbevex.license.EvbevexLicense;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet responsible for administration setup.
 * A GET is identical to a POST.
 */
public class SetupServlet extends HttpServlet {

    protected enum LicenseSource {
        USER_INPUT,
        CONFIG_XML,
        FILE
    };

    private static final String PASSWORD_1 = "password";
    private static final String PASSWORD_2 = "password2";
    private static final String NEW_PASSWORDS = "showpasswords";
    private static final String ERR_PASSWORDS = "pwerr";
    private static final String ERR_AUTH = "autherr";

    private static final String FE_LICENSE = "felicense";
    private static final String SHOW_FE_LICENSE = "showfelic";
    private static final String ERR_FE_LICENSE = "feerr";
    private static final String CRU_LICENSE = "crulicense";
    private static final String SHOW_CRU_LICENSE = "showcrulic";
    private static final String ERR_CRU_LICENSE = "cruerr";

    private static final String INITIAL_VIEW_SHOWN = "passedfirst";

    private static final String FE_LICENSE_FILENAME = "fisheye.license";
    private static final String CRU_LICENSE_FILENAME = "crucible.license";

    private boolean validCruLicense = false;    // set when the Crucible license from config.xml validates

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        RootConfig cfg = AppConfig.getsConfig();
        SetupState state = new SetupState();
        if (adminPasswordNotSet(cfg)) {   // no password set yet
            inputOrVerifyNewAdminPassword(cfg, state, req);
        } else {
            inputOrAuthenticateAdminPassword(state, req);
        }

        // Licenses from config.xml or the license file are checked whether or not the user is
        // authenticated, but a typed license is only stored once the user is authenticated.
        inputOrValidateFishEyeLicense(cfg, state, req);

        if (AppConfig.isCrucible()) {   // Validate Crucible license if in crucible mode.
            inputOrValidateCrucibleLicense(cfg, state, req);
        }

        // validSetup starts true and is cleared by any step that found a missing password or
        // license, so this only holds when everything was already in place before the request.
        if (state.authenticated && state.validSetup) { // done.
            HttpSession session = req.getSession();
            // Any non-null value under this key is what marks the session as logged in for the
            // admin pages.
            session.setAttribute(LoginInterceptor.SESSION_KEY, new Object());
            resp.sendRedirect(req.getContextPath() + "/admin/");
            return;
        }

        //we need to get past the initial view
        req.setAttribute(INITIAL_VIEW_SHOWN, "true");

        // validCruLicense is a field rather than part of SetupState, so once set it also triggers
        // a save on later requests.
        boolean shouldSave = state.passwordUpdated || state.licenseUpdated || validCruLicense;

        if (shouldSave) {
            // save the configuration, then reload the license from it
            try {
                cfg.saveConfig();
            } catch (IOException e) {
                // reset in memory copy of admin password
                if (state.passwordUpdated) {
                    // Clearing the password in memory leaves the stored config and the running
                    // config in agreement after a failed write.
                    cfg.getAdminConfig().updateAdminPassword(null);
                }
                showUpdateError(e, "error saving config", "Could not save configuration, please ensure that the config file is writeable: " + e, req, resp);
                return;
            }

            if (state.licenseUpdated || validCruLicense) {
                try {
                    // The argument is true when no FishEye license text was submitted in this
                    // request.
                    cfg.loadLicense(StringUtil.nullOrEmpty(readInput(req, FE_LICENSE)));
                    cfg.getUserManager().notifyLicenseUpdate();
                    cfg.startRepositories();
                } catch (LicenseException e) {
                    showUpdateError(e, "error loading license from stored config", "Could not read from saved configuration: " + e.getMessage(), req, resp);
                    return;
                }
            }
        }

        // Checked again after saving because loading the license can change what setupSuccessful
        // sees.
        if (state.authenticated && setupSuccessful(cfg)) {
            HttpSession session = req.getSession();
            session.setAttribute(LoginInterceptor.SESSION_KEY, new Object());
            req.setAttribute("crucibleOnly", AppConfig.isCrucibleOnly());
            req.getRequestDispatcher("/WEB-INF/jsp/setup/done.jsp").forward(req, resp);
        } else {
            setupMessages(cfg, req);
            req.getRequestDispatcher("/WEB-INF/jsp/setup/index.jsp").forward(req, resp);
        }
    }

    private void inputOrValidateCrucibleLicense(RootConfig cfg, SetupState state, HttpServletRequest req) {
        CrucibleLicense crucibleLicense = cfg.getLicense() == null ? null : cfg.getLicense().getCrucibleLicense();
        if (licenseMissingOrTerminated(crucibleLicense)) {
            state.validSetup = false;
            String license = readInput(req, CRU_LICENSE);
            boolean noInput = StringUtil.nullOrEmpty(license);
            // Sources are tried in a fixed order: config.xml, then crucible.license in the
            // instance directory, then the submitted field. Submitted text is only looked at when
            // both of the others are absent.
            if (noInput && cfg.getConfig().getLicense().isSetCrucible()) {
                if (!validateLicenseString(cfg.getConfig().getLicense().getCrucible(), true, LicenseSource.CONFIG_XML, req)) {
                    req.setAttribute(SHOW_CRU_LICENSE, "true");
                } else
                    validCruLicense = true;
            } else if (noInput && getLicenseFile(CRU_LICENSE_FILENAME, cfg) != null) {
                // A valid license file changes nothing in the config, so it does not mark the
                // license as updated.
                if (!validateLicenseFile(getLicenseFile(CRU_LICENSE_FILENAME, cfg), true, LicenseSource.FILE, req)) {
                    req.setAttribute(SHOW_CRU_LICENSE, "true");
                }
            } else {
                if (state.authenticated && validateLicenseString(license, true, LicenseSource.USER_INPUT, req)) {
                    // The Crucible field and its text are shown again only when the FishEye field
                    // is shown, so the user does not have to retype it.
                    if ("true".equals(req.getAttribute(SHOW_FE_LICENSE))) {
                        req.setAttribute(SHOW_CRU_LICENSE, "true");
                        req.setAttribute(CRU_LICENSE, license);
                    }
                    cfg.getConfig().getLicense().setCrucible(license);
                    state.licenseUpdated = true;
                } else {
                    if ("true".equals(req.getAttribute(SHOW_FE_LICENSE))) {
                        req.setAttribute(SHOW_CRU_LICENSE, "true");
                        req.setAttribute(CRU_LICENSE, license);
                    }
                }
            }
        }
    }

    private void inputOrValidateFishEyeLicense(RootConfig cfg, SetupState state, HttpServletRequest req) {
        FishEyeLicense fisheyeLicense = cfg.getLicense() == null ? null : cfg.getLicense().getFisheyeLicense();
        if (licenseMissingOrTerminated(fisheyeLicense)) {
            state.validSetup = false;

            String license = readInput(req, FE_LICENSE);
            boolean noInput = StringUtil.nullOrEmpty(license);
            // Same source order as for Crucible: config.xml, then fisheye.license, then the
            // submitted field.
            if (noInput && cfg.getConfig().getLicense().isSetFisheye()) {
                if (!validateLicenseString(cfg.getConfig().getLicense().getFisheye(), false, LicenseSource.CONFIG_XML, req)) {
                    req.setAttribute(SHOW_FE_LICENSE, "true");
                }
            } else if (noInput && getLicenseFile(FE_LICENSE_FILENAME, cfg) != null) {
                if (!validateLicenseFile(getLicenseFile(FE_LICENSE_FILENAME, cfg), false, LicenseSource.FILE, req)) {
                    req.setAttribute(SHOW_FE_LICENSE, "true");
                }
            } else if (state.authenticated && validateLicenseString(license, false, LicenseSource.USER_INPUT, req)) {
                cfg.getConfig().getLicense().setFisheye(license);
                state.licenseUpdated = true;
            } else {
                req.setAttribute(SHOW_FE_LICENSE, "true");
                // This is null when nothing was entered, because readInput maps empty input to
                // null.
                req.setAttribute(FE_LICENSE, license);
            }
        }
    }

    private File getLicenseFile(String filename, RootConfig cfg) {
        // Returns null when the file does not exist in the instance directory, and callers test
        // for that.
        File feLicenseFile = new File(AppConfig.getInstanceDir(), filename);
        if (feLicenseFile.exists())
            return feLicenseFile;
        else
            return null;
    }

    /**
     * Checks if administration password should be checked. If it is check it.
     *
     * @param state the setup state
     * @param req   the servlet request.
     */
    private void inputOrAuthenticateAdminPassword(SetupState state, HttpServletRequest req) {
        AdminConfig admin = AppConfig.getsConfig().getAdminConfig();
        String password = readInput(req, "adminPassword");
        // On the first view no error is set and the request stays unauthenticated.
        if (!isFirstView(req)) {
            if (StringUtil.nullOrEmpty(password)) {
                req.setAttribute(ERR_AUTH, "Please enter a password");
            } else if (!admin.verifyAdminPassword(password)) {
                req.setAttribute(ERR_AUTH, "Password incorrect");
            } else {
                state.authenticated = true;
            }
        }
    }

    /**
     * Displays a page with password fields or verifies the passwords (if entered).
     *
     * @param state a SetupState object that holds state about the password being updated
     * @param req   the servlet request.
     */
    private void inputOrVerifyNewAdminPassword(RootConfig cfg, SetupState state, HttpServletRequest req) {
        // No password exists yet, so setup cannot be complete on this request, even when a valid
        // pair is entered now.
        state.validSetup = false;
        if (isFirstView(req)) {
            req.setAttribute(NEW_PASSWORDS, "true");
        } else {
            String p1 = readInput(req, PASSWORD_1);
            String p2 = readInput(req, PASSWORD_2);
            if (validatePasswordStrings(p1, p2, req)) {
                // The password is only held in memory here. It is written out by saveConfig in
                // doGet.
                cfg.getAdminConfig().updateAdminPassword(p1);
                state.passwordUpdated = true;
                state.authenticated = true;
            } else {
                req.setAttribute(NEW_PASSWORDS, "true");
            }
        }
    }

    /**
     * Validates the supplied file as a FishEye or Crucible license.
     *
     * @param license the file containing the license
     * @param src     indicates the source of the license (user input, XML config or license file)
     * @return true if valid
     */
    protected boolean validateLicenseFile(File license, boolean isCrucibleLicense, LicenseSource src, HttpServletRequest req) {
        LicenseHolder licenseHolder = new LicenseHolder();
        if (isCrucibleLicense)
            licenseHolder.setCruLicenseFile(license);
        else
            licenseHolder.setFeLicenseFile(license);

        return validateLicense(licenseHolder, isCrucibleLicense, src, req);
    }

    /**
     * Validates the supplied text as a FishEye or Crucible license.
     *
     * @param license the license text
     * @param src     indicates the source of the license (user input, XML config or license file)
     * @return true if valid
     */
    protected boolean validateLicenseString(String license, boolean isCrucibleLicense, LicenseSource src, HttpServletRequest req) {
        LicenseHolder licenseHolder = constructSingleLicenseHolder(license, isCrucibleLicense);
        return validateLicense(licenseHolder, isCrucibleLicense, src, req);
    }

    /**
     * Validates the license holder.
     * Sets error messages on the request where appropriate.
     *
     * @return false if the license configuration is unusable/invalid
     */
    protected boolean validateLicense(LicenseHolder licenseHolder, boolean isCrucibleLicense, LicenseSource src, HttpServletRequest req) {
        // Checks run in order: present, decodable, not terminated, valid for this build. The first
        // one that fails sets the only error message.
        if (isCrucibleLicense ? !licenseHolder.hasCrucible() : !licenseHolder.hasFishEye()) {
            // A missing key is only reported after the first view, so the empty form opens without
            // an error. The other errors are always reported.
            if (!isFirstView(req)) {
                showLicenseError(req, isCrucibleLicense, "Please enter a license key.");
            }
            return false;
        }

        String sourceText = "you have entered";
        switch (src) {
            case CONFIG_XML:
                sourceText = "specified in your config.xml";
                break;
            case FILE:
                sourceText = "specified in your license file";
                break;
            default:
                sourceText = "you have entered";
        }

        if (isCrucibleLicense ? !licenseHolder.canDecodeCrucible() : !licenseHolder.canDecodeFishEye()) {
            showLicenseError(req, isCrucibleLicense, "The license key " + sourceText + " is invalid. See log for details.");
            return false;
        }

        if (isCrucibleLicense ? licenseHolder.isCrucibleTerminated() : licenseHolder.isFishEyeTerminated()) {
            // The date is written as the full month name, a two-digit day and a four-digit year.
            showLicenseError(req, isCrucibleLicense, "The license key " + sourceText + " terminated on " +
                    new SimpleDateFormat("MMMM dd, yyyy").format(isCrucibleLicense ? licenseHolder.getCrucibleLicense().getSoftExpiry() :
                            licenseHolder.getFishEyeLicense().getSoftExpiry()) +
                    ". Please enter a current license key.");
            return false;
        }

        if (isCrucibleLicense ? !licenseHolder.isCrucibleValidForCurrentBuild() : !licenseHolder.isFishEyeValidForCurrentBuild()) {
            EvbevexLicenseWrapper licenseWrapper = isCrucibleLicense ? licenseHolder.getCrucibleLicense() : licenseHolder.getFishEyeLicense();
            // The message text comes from the license wrapper and is shown unchanged.
            showLicenseError(req, isCrucibleLicense, licenseWrapper.getInvalidBuildMessage());
            return false;
        }

        return true;
    }

    /**
     * Creates a LicenseHolder with a String for either the FishEye or Crucible license.
     *
     * @param license           the license string
     * @param isCrucibleLicense should be <code>true</code> if the license is a Crucible license
     * @return LicenseHolder containing the passed in license
     */
    protected LicenseHolder constructSingleLicenseHolder(String license, boolean isCrucibleLicense) {
        if (isCrucibleLicense)
            return new LicenseHolder(null, license);
        else
            return new LicenseHolder(license, null);
    }

    /**
     * Checks that the password is not blank, that both passwords match and that it has at least 4 characters.
     *
     * @param p1  password1
     * @param p2  password2
     * @param req the servlet request object
     * @return true if the passwords are valid.
     */
    protected boolean validatePasswordStrings(String p1, String p2, HttpServletRequest req) {
        // readInput turns an empty field into null. A whitespace-only field becomes "" instead and
        // is rejected by the length check.
        if (p1 == null) {
            showPasswordError(req, "Please enter an administration password for this FishEye instance.");
            return false;
        }

        // A null p2 with a non-null p1 counts as a mismatch.
        if (!p1.equals(p2)) {
            showPasswordError(req, "The passwords don't match.");
            return false;
        }

        // Length is measured after trimming, so " abc " is rejected as 3 characters.
        if (p1.length() < 4) {
            showPasswordError(req, "The password should be at least 4 characters.");
            return false;
        }

        return true;
    }

    /**
     * Displays an error message to the user (on the password page).
     *
     * @param req     the servlet request object.
     * @param message the error message.
     */
    protected void showPasswordError(HttpServletRequest req, String message) {
        req.setAttribute(ERR_PASSWORDS, message);
    }

    /**
     * Displays a message on the page indicating that the license key was not accepted.
     *
     * @param req               the servlet request object.
     * @param isCrucibleLicense if the supplied license is a Crucible license
     * @param msg               the error message.
     */
    protected void showLicenseError(HttpServletRequest req, boolean isCrucibleLicense, String msg) {
        req.setAttribute(isCrucibleLicense ? ERR_CRU_LICENSE : ERR_FE_LICENSE, msg);
    }

    /**
     * Determines if this is the first time that the user has seen the page. This reads the hidden field
     * {@link #INITIAL_VIEW_SHOWN}.
     *
     * @param req the servlet request object.
     * @return true if this is the initial view.
     */
    protected boolean isFirstView(HttpServletRequest req) {
        // The JSP sets this hidden field after the first render, and doGet sets the matching
        // request attribute.
        String initialViewShown = readInput(req, INITIAL_VIEW_SHOWN);
        // A missing field or "false" in any case counts as the first view. Every other value
        // counts as a later view.
        return initialViewShown == null || initialViewShown.toLowerCase().equals("false");
    }

    /**
     * Returns null for an absent or empty parameter, otherwise the trimmed value.
     */
    private String readInput(HttpServletRequest req, String field) {
        String value = req.getParameter(field);
        if (StringUtil.nullOrEmpty(value))
            return null;
        else
            return value.trim();
    }

    private boolean adminPasswordNotSet(RootConfig cfg) {
        return !cfg.getAdminConfig().haveDoneInitialSetup();
    }

    /**
     * Null means no license was loaded for that product.
     */
    private boolean licenseMissingOrTerminated(EvbevexLicense license) {
        return license == null || license.isTerminated();
    }

    /**
     * This reads the loaded licenses and admin config, not the request, so it reflects what was
     * just saved.
     */
    private boolean setupSuccessful(RootConfig cfg) {
        if (cfg.getLicense() == null)
            return false;

        if (licenseMissingOrTerminated(cfg.getLicense().getFisheyeLicense()))
            return false;

        if (AppConfig.isCrucible() && licenseMissingOrTerminated(cfg.getLicense().getCrucibleLicense()))
            return false;

        if (adminPasswordNotSet(cfg))
            return false;

        return true;
    }

    private void setupMessages(RootConfig cfg, HttpServletRequest req) {
        LicenseType licenses;
        // Only the licenses from config.xml and the license files are shown here, not text the
        // user typed.
        if (cfg.getConfig().isSetLicense())
            licenses = cfg.getConfig().getLicense();
        else
            licenses = null;

        LicenseHolder holder = new LicenseHolder();

        // Get FishEye license
        if (licenses != null && licenses.isSetFisheye()) {
            holder.setFishEyeLicenseString(licenses.getFisheye());
        } else  // Get file if config file license not set.
        {
            File fileFishEyeLicense = getLicenseFile(FE_LICENSE_FILENAME, cfg);
            if (fileFishEyeLicense != null)
                holder.setFeLicenseFile(fileFishEyeLicense);
        }

        // Get Crucible license
        if (licenses != null && licenses.isSetCrucible()) {
            holder.setCrucibleLicenseString(licenses.getCrucible());
        } else // Get file if config file license not set.
        {
            File fileCrucibleLicense = getLicenseFile(CRU_LICENSE_FILENAME, cfg);
            if (fileCrucibleLicense != null)
                holder.setCruLicenseFile(fileCrucibleLicense);
        }

        if (holder.hasFishEye() && holder.canDecodeFishEye()) {
            if (holder.isFishEyeTerminated()) {
                req.setAttribute("feTerminated", "true");

            } else {
                if (!holder.isFishEyeValidForCurrentBuild()) {
                    // A license that decodes but is not valid for this build is flagged as
                    // missing, not as terminated.
                    req.setAttribute("feMissing", "true");
                }
            }
        } else if (cfg.getLicense() == null || cfg.getLicense().getFisheyeLicense() == null)
            req.setAttribute("feMissing", "true");

        if (AppConfig.isCrucible()) {
            if (holder.hasCrucible() && holder.canDecodeCrucible()) {
                if (holder.isCrucibleTerminated()) {
                    req.setAttribute("cruTerminated", "true");
                } else {
                    if (!holder.isCrucibleValidForCurrentBuild()) {
                        req.setAttribute("cruMissing", "true");
                    }
                }
            } else if (cfg.getLicense() == null || cfg.getLicense().getCrucibleLicense() == null) {
                req.setAttribute("cruMissing", "true");
            }
        }
    }

    /**
     * The message goes into the password error attribute, so it shows where password errors appear
     * on the index page.
     */
    private void showUpdateError(Exception e, String log, String msg, HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        Logs.APP_LOG.warn(log, e);
        req.setAttribute(ERR_PASSWORDS, msg);
        req.getRequestDispatcher("/WEB-INF/jsp/setup/index.jsp").forward(req, resp);
    }

    private static class SetupState {
        /**
         * Each input step can only clear validSetup, never set it back to true.
         */
        boolean validSetup = true;
        boolean authenticated = false;
        boolean passwordUpdated = false;
        boolean licenseUpdated = false;
    }
}
