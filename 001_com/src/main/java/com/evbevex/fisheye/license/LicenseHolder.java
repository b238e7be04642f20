/*
 * Holds the two licenses both as raw strings and as decoded wrappers, and decodes again whenever a
 * string or file is set. Each decode first installs a process-wide converter for that product,
 * then decodes. Decode failures are swallowed, so the previous decoded value stays in place.
 * Loading the second license can also fill in a missing first license: by copying it when its
 * origin property matches, by building an eval copy when it expires, or by building a
 * crucible-only copy. LicenseInfo receives both decoded licenses through toLicenseInfo.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.license.AtlassianLicenseConverter;
import com.evbevex.license.AtlassianLicenseConverterFactory;
import com.evbevex.license.EvbevexLicense;
import com.evbevex.license.LicenseDecoder;
import com.evbevex.license.crucible.CrucibleConverter;
import com.evbevex.license.fisheye.FishEyeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * A holder of the two magic FishEye and Crucible licenses
 *
 */
public class LicenseHolder {
    private String feLicenseString;
    private String cruLicenseString;

    private FishEyeLicense feLicense;
    private CrucibleLicense cruLicense;

    private File feLicenseFile;
    private File cruLicenseFile;

    public LicenseHolder() {
    }

    /**
     * The first string is parsed before the second, so a decodable first license makes the copy
     * steps that follow leave it alone.
     */
    public LicenseHolder(String fisheyeLicenseString, String crucibleLicenseString) {
        this.cruLicenseString = crucibleLicenseString;
        this.feLicenseString = fisheyeLicenseString;
        parseFishEyeLicenseFromString();
        parseCrucibleLicenseFromString(false);
    }

    public CrucibleLicense getCrucibleLicense() {
        return cruLicense;
    }

    public String getCrucibleLicenseString() {
        return cruLicenseString;
    }

    public void setCrucibleLicenseString(String cruLicenseString) {
        setCrucibleLicenseString(cruLicenseString,false);
    }

    /**
     * Passing true also builds a crucible-only first license when none exists yet.
     */
    public void setCrucibleLicenseString(String cruLicenseString, boolean crucibleOnly) {
        this.cruLicenseString = cruLicenseString;
        parseCrucibleLicenseFromString(crucibleOnly);
    }

    public FishEyeLicense getFishEyeLicense() {
        return feLicense;
    }

    public String getFishEyeLicenseString() {
        return feLicenseString;
    }


    public void setFishEyeLicenseString(String feLicenseString) {
        this.feLicenseString = feLicenseString;
        parseFishEyeLicenseFromString();
    }

    public void setFeLicenseFile(File feLicenseFile) {
        this.feLicenseFile = feLicenseFile;
        parseFishEyeLicenseFromFile();
    }

    public void setCruLicenseFile(File cruLicenseFile) {
        this.cruLicenseFile = cruLicenseFile;
        parseCrucibleLicenseFromFile();
    }

    /**
     * This call can change state, because tryMakeCrucibleOnly may fill feLicense from a decoded
     * cruLicense. So it returns true whenever a second license has decoded, even if no first
     * license was given.
     */
    public boolean hasFishEye() {
        tryMakeCrucibleOnly();
        // are we getting a string to parse or is a decoded license available
        return !StringUtil.nullOrEmpty(feLicenseString) || feLicense != null;
    }

    /**
     * Only the string is checked, so this is true even when decoding it failed.
     */
    public boolean hasCrucible() {
        // are we getting a string to parse
        return !StringUtil.nullOrEmpty(cruLicenseString);
    }

    public boolean canDecodeFishEye() {
        return feLicense != null;
    }

    public boolean canDecodeCrucible() {
        return cruLicense != null;
    }

    /**
     * These calls expect the matching license to have been decoded; check canDecode first.
     */
    public boolean isFishEyeTerminated() {
        return feLicense.isTerminated();
    }

    public boolean isCrucibleTerminated() {
        return cruLicense.isTerminated();
    }

    /**
     * Any LicenseException, including a bad span property, reports the license as not valid for
     * this build.
     */
    public boolean isFishEyeValidForCurrentBuild() {
        try {
            feLicense.validateForCurrentBuild();
        } catch (LicenseException e) {
            return false;
        }
        return true;
    }

    public boolean isCrucibleValidForCurrentBuild() {
        try {
            cruLicense.validateForCurrentBuild();
        } catch (LicenseException e) {
            return false;
        }
        return true;
    }


    public LicenseInfo toLicenseInfo() {
        return new LicenseInfo(feLicense, cruLicense);
    }

    //----------------------------------------------------------------------------------------------
    // Private stuff
    //----------------------------------------------------------------------------------------------
    private void parseFishEyeLicenseFromString() {
        // A null or empty string, or a decode IOException, leaves feLicense as it was rather than
        // clearing it.
        if (!StringUtil.nullOrEmpty(feLicenseString)) {
            setAtlassianConverter(new FishEyeConverter());
            try {
                feLicense = new FishEyeLicense(LicenseDecoder.decodeFromCert(feLicenseString), null);
            } catch (IOException e) {
                // nothing
            }
        }
    }

    /**
     * A null or empty string skips everything, including the copy steps, so an earlier cruLicense
     * and any copied first license stay in place.
     */
    private void parseCrucibleLicenseFromString(boolean crucibleOnly) {
        if (!StringUtil.nullOrEmpty(cruLicenseString)) {
            setAtlassianConverter(new CrucibleConverter());
            try {
                cruLicense = new CrucibleLicense(LicenseDecoder.decodeFromCert(cruLicenseString), null);
                // The Evbevex copy runs before the eval copy. Both fill feLicense only when it is
                // absent, so the first match wins.
                tryCopyOldEvbevexLicense(); // sort of a hack to allow FishEye to be licensed for free with an old evbevex crucible license.
                tryCopyEvalLicense();
                if (crucibleOnly) {
                    tryMakeCrucibleOnly();
                }
            } catch (IOException e) {
                // nothing
            }
        }
    }

    /**
     * The wrapper is built over the second license itself, so the copy shares its properties and
     * license file.
     */
    private void tryCopyOldEvbevexLicense() {
        if (feLicense == null && fromEvbevex(cruLicense)) {
            // get a free fisheye from the evbevex crucible
            feLicenseString = "FishEye License copied from old Evbevex Crucible License";
            feLicense = new FishEyeLicense(cruLicense, cruLicense.getLicenseFile());
        }
    }

    /**
     * Compares the origin property exactly and case-sensitively, and a missing property gives
     * false.
     */
    private boolean fromEvbevex(com.evbevex.license.EvbevexLicense license) {
        return "Evbevex".equals(license.getProperty("license.synthetic.license-origin"));
    }

    /**
     * feLicenseString gets display text, not a license, so hasFishEye reports true afterwards.
     */
    private void tryCopyEvalLicense() {
        if (feLicense == null && isEval(cruLicense)) {
            // get a free fisheye from the eval crucible
            feLicenseString = "Eval License copied from Crucible";
            feLicense = makeFishEyeEval(cruLicense);
        }
    }

    /**
     * Only called to 'Turn on' CruOnlyMode for new style licenses
     */
    private void tryMakeCrucibleOnly() {
        if (feLicense == null && StringUtil.nullOrEmpty(feLicenseString)) {
            feLicense = makeFishEyeCruOnly(cruLicense);
            if (feLicense != null) {
                feLicenseString = "Disabled: Crucible Only";
            }
        }
    }

    /**
     * A missing or unreadable file, or a failed decode, leaves both fields as they were. An
     * unreadable file caught after decoding leaves the new feLicense alongside the old string.
     */
    private void parseFishEyeLicenseFromFile() {
        try {
            setAtlassianConverter(new FishEyeConverter());
            feLicense = new FishEyeLicense(LicenseDecoder.decode(new FileInputStream(feLicenseFile)), feLicenseFile);
            if (fromEvbevex(feLicense)) {
                // do not show the actual license data for evbevex-issued licenses.  Pops up in the admin page
                feLicenseString = "FishEye license loaded from Evbevex-issued .license file";
            } else {
                // Non-Evbevex licenses keep the file text, trimmed, as the displayed license
                // string.
                feLicenseString = IOHelper.copyFileToString(feLicenseFile).trim();
            }
        } catch (IOException e) {
            // nothing
        }
    }

    /**
     * Unlike the string path, loading from a file always runs the copy steps, but never the
     * crucible-only step.
     */
    private void parseCrucibleLicenseFromFile() {
        try {
            setAtlassianConverter(new CrucibleConverter());
            cruLicense = new CrucibleLicense(LicenseDecoder.decode(new FileInputStream(cruLicenseFile)), cruLicenseFile);
            if (fromEvbevex(cruLicense)) {
                // do not show the actual license data for evbevex-issued licenses. Pops up in the admin page
                cruLicenseString = "Crucible license loaded from Evbevex-issued .license file";
            } else {
                // The trimmed file text is kept as the displayed string, as for the first license.
                cruLicenseString = IOHelper.copyFileToString(cruLicenseFile).trim();
            }
            tryCopyOldEvbevexLicense(); // sort of a hack to allow FishEye to be licensed for free with an old evbevex crucible license.
            tryCopyEvalLicense();
        } catch (IOException e) {
            // nothing
        }
    }

    /**
     * Any license with an expiry counts as an eval here.
     */
    private boolean isEval(com.evbevex.license.EvbevexLicense license) {
        return license.expires();
    }

    /**
     * The copy carries every property of the second license plus full feature properties. It
     * shares the same name and soft and hard expiry, so it expires together with the second
     * license.
     */
    private FishEyeLicense makeFishEyeEval(CrucibleLicense cruLicense) {
        Properties props = new Properties();
        copyProps(props, cruLicense);
        props.put("fisheye.authtypes", "all");
        props.put("fisheye.jspsource", "true");
        props.put("fisheye.reptypes", "all");
        if (cruLicense.isNumberOfUsersLimited()) {
            // The user limit is passed on only when the second license limits users, so an
            // unlimited second license gives an unlimited copy.
            props.put("fisheye.maxusers", "" + cruLicense.getMaxCrucibleUsers());
        }
        com.evbevex.license.EvbevexLicense fake =
                new com.evbevex.license.EvbevexLicense("FishEye", cruLicense.getLicenseName(), "x", cruLicense.getSoftExpiry(), cruLicense.getHardExpiry(), props);
        return new FishEyeLicense(fake, null);
    }

    /**
     * Identical to makeFishEyeEval except for the crucibleonly property and the null check, which
     * lets tryMakeCrucibleOnly run before any second license exists.
     */
    private FishEyeLicense makeFishEyeCruOnly(CrucibleLicense cruLicense) {
        if (cruLicense == null) {
            return null;
        }
        Properties props = new Properties();
        copyProps(props, cruLicense);
        props.put("fisheye.authtypes", "all");
        props.put("fisheye.jspsource", "true");
        props.put("fisheye.reptypes", "all");
        props.put("fisheye.crucibleonly", "true");
        if (cruLicense.isNumberOfUsersLimited()) {
            props.put("fisheye.maxusers", "" + cruLicense.getMaxCrucibleUsers());
        }
        com.evbevex.license.EvbevexLicense fake =
                new com.evbevex.license.EvbevexLicense("FishEye", cruLicense.getLicenseName(), "x", cruLicense.getSoftExpiry(), cruLicense.getHardExpiry(), props);
        return new FishEyeLicense(fake, null);
    }

    /**
     * Values are copied as the license returns them, and Properties.put throws on a null value.
     */
    private void copyProps(Properties props, com.evbevex.license.EvbevexLicense license) {
        for (Iterator i = license.getPropertyKeys(); i.hasNext();) {
            String key = (String) i.next();
            props.put(key, license.getProperty(key));
        }
    }

    /**
     * The converter is replaced globally on each call, so a decode must follow its own set call
     * with no other decode in between.
     */
    private static void setAtlassianConverter(AtlassianLicenseConverter converter) {
        AtlassianLicenseConverterFactory.setInstance(new AtlassianLicenseConverterFactory(converter));
    }
}
