/*
 * Reads the fisheye and crucible license strings from the config's license section and, when the
 * config lacks one, falls back to the fisheye.license or crucible.license file in licenseDir. A
 * license decoded from a file is copied into the config when the config has none and fromEvbevex
 * is false, and needsSave then reports it. validate then stops at the first failed check with a
 * LicenseException whose message is shown to the user. loadAndValidate does a full load, while
 * updateLicensesFromXml rereads only the config and merges it into an existing LicenseInfo. Set
 * crucibleOnly before loading, because readLicensesFromXml passes it to the holder.
 */
package com.evbevex.fisheye.license;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.license.EvbevexLicense;

import java.io.File;
import java.text.SimpleDateFormat;

public class LicenseLoader {
    private final File licenseDir;

    private final ConfigDocument.Config config;
    /**
     * Set to true by the file readers when they copy a license into the config. Only
     * loadAndValidate resets it, so after updateLicensesFromXml it still reflects the last full
     * load.
     */
    private boolean needsSave = false;
    private boolean crucibleOnly = false;

    public LicenseLoader(File licenseDir, ConfigDocument.Config config) {
        this.licenseDir = licenseDir;
        this.config = config;
    }

    public boolean isCrucibleOnly() {
        return crucibleOnly;
    }

    public void setCrucibleOnly(boolean crucibleOnly) {
        this.crucibleOnly = crucibleOnly;
    }

    /**
     * isCrucible decides both whether crucible.license is consulted and whether validate checks
     * the crucible license at all; with false, a missing crucible license is not an error.
     */
    public LicenseInfo loadAndValidate(boolean isCrucible) throws LicenseException {
        needsSave = false;
        LicenseHolder licenseHolder = readLicensesFromXml();

        // The file is read only when the config has no fisheye string, so a license in the config
        // always takes precedence over the file.
        if (!licenseHolder.hasFishEye()) {
            readFishEyeLicenseFromFileSystem(licenseHolder);
        }

        if (isCrucible && !licenseHolder.hasCrucible()) {
            readCrucibleLicenseFromFileSystem(licenseHolder);
        }

        // Runs after the file fallbacks, so a license already copied into the config stays there,
        // and needsSave stays true, even when this throws.
        validate(licenseHolder, isCrucible);

        return licenseHolder.toLicenseInfo();
    }

    /**
     * Takes the crucible flag from AppConfig.isCrucible() rather than a parameter. A license found
     * in the config replaces the one in info, and a missing one keeps info's. For example, a
     * config with only a fisheye string yields that fisheye license paired with info's crucible
     * license.
     */
    public LicenseInfo updateLicensesFromXml(LicenseInfo info) throws LicenseException {
        LicenseHolder licenses = readLicensesFromXml();
        validate(licenses, AppConfig.isCrucible());

        if (licenses.hasCrucible() && licenses.hasFishEye()) {
            return new LicenseInfo(licenses.getFishEyeLicense(), licenses.getCrucibleLicense());
        } else if (licenses.hasFishEye()) {
            return new LicenseInfo(licenses.getFishEyeLicense(), info.getCrucibleLicense());
        } else if (licenses.hasCrucible()) {
            return new LicenseInfo(info.getFisheyeLicense(), licenses.getCrucibleLicense());
        }

        return info;    
    }

    public boolean needsSave() {
        return needsSave;
    }

    /**
     * Checks run in a fixed order: present, decodable, not terminated, valid for the current
     * build. The crucible license gets the same four checks only when isCrucible is true.
     */
    protected void validate(LicenseHolder licenseHolder, boolean isCrucible) throws LicenseException {
        if (!licenseHolder.hasFishEye()) {
            throw new LicenseException("Could not find a FishEye license.");
        }

        if (!licenseHolder.canDecodeFishEye()) {
            throw new LicenseException("Your FishEye license is invalid.");
        }

        if (licenseHolder.isFishEyeTerminated()) {
            throw new LicenseException("Your FishEye license terminated on " + formatDate(licenseHolder.getFishEyeLicense().getSoftExpiry()));
        }

        if (!licenseHolder.isFishEyeValidForCurrentBuild()) {
            throw new LicenseException(licenseHolder.getFishEyeLicense().getInvalidBuildMessage());
        }

        if (isCrucible) {
            if (!licenseHolder.hasCrucible()) {
                throw new LicenseException("Could not find a Crucible license.");
            }

            if (!licenseHolder.canDecodeCrucible()) {
                throw new LicenseException("Your Crucible license is invalid.");
            }

            if (licenseHolder.isCrucibleTerminated()) {
                throw new LicenseException("Your Crucible license terminated on " + formatDate(licenseHolder.getCrucibleLicense().getSoftExpiry()));
            }

            if (!licenseHolder.isCrucibleValidForCurrentBuild()) {
                throw new LicenseException(licenseHolder.getCrucibleLicense().getInvalidBuildMessage());
            }
        }
    }

    /**
     * Renders the full month name, a two-digit day and a four-digit year in the default locale and
     * time zone. A new SimpleDateFormat is built each call because that class keeps mutable state.
     */
    private String formatDate(long expiredMs) {
        return new SimpleDateFormat("MMMM dd, yyyy").format(expiredMs);
    }

    /**
     * The decoded file license is copied into the config only when the config has none and
     * fromEvbevex is false; needsSave then tells the caller to persist the config.
     */
    protected void readFishEyeLicenseFromFileSystem(LicenseHolder licenseHolder) throws LicenseException {
        // The holder is pointed at the file first; if it cannot decode it, the config is left as
        // it was and validate reports the problem later.
        File fisheyeFile = new File(licenseDir, "fisheye.license");
        licenseHolder.setFeLicenseFile(fisheyeFile);

        if (licenseHolder.canDecodeFishEye()) {
            LicenseType licenseType = config.getLicense();

            if (!licenseType.isSetFisheye()) {
                if (!fromEvbevex(licenseHolder.getFishEyeLicense())) {
                    licenseType.setFisheye(licenseHolder.getFishEyeLicenseString());
                    needsSave = true;
                }
                    
            }
        }
    }

    /**
     * Mirrors the fisheye reader with the crucible file and config slot, but declares no
     * LicenseException.
     */
    protected void readCrucibleLicenseFromFileSystem(LicenseHolder licenseHolder) {
        File crucibleFile = new File(licenseDir, "crucible.license");
        licenseHolder.setCruLicenseFile(crucibleFile);

        if (licenseHolder.canDecodeCrucible()) {
            LicenseType licenseType = config.getLicense();

            if (!licenseType.isSetCrucible()) {
                if (!fromEvbevex(licenseHolder.getCrucibleLicense())) {
                    licenseType.setCrucible(licenseHolder.getCrucibleLicenseString());
                    needsSave = true;
                }
            }
        }
    }

    /**
     * Each config string is trimmed before it is stored; a slot that is not set in the config is
     * simply not passed to the holder.
     */
    protected LicenseHolder readLicensesFromXml() throws LicenseException {
        LicenseHolder licenseHolder = new LicenseHolder();

        LicenseType licenseConfig = config.getLicense();

        if (licenseConfig.isSetFisheye()) {
            licenseHolder.setFishEyeLicenseString(licenseConfig.getFisheye().trim());
        }
        if (licenseConfig.isSetCrucible()) {
            licenseHolder.setCrucibleLicenseString(licenseConfig.getCrucible().trim(), crucibleOnly);
        }

        return licenseHolder;
    }

    private boolean fromEvbevex(EvbevexLicense license) {
        // The literal is the receiver of equals, so a license without this property gives false
        // and is treated as copyable into the config.
        return "Evbevex".equals(license.getProperty("license.synthetic.license-origin"));
    }
}
