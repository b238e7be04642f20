/*
 * Holds the release constants of the build and exposes them through instance getters. The license
 * and system identifier are read live from AppConfig's root config.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.license.LicenseInfo;

public class FisheyeVersionInfo {

    /**
     * Evaluates to false. AppConfig.isCrucible returns this value, so getProductName there gives
     * "FishEye".
     */
    public static final boolean CRUCIBLE_MODE = Boolean.valueOf("false");

    public static final String RELEASE_NUM = "1.6.6";
    public static final String RELEASE_STREAM = "1.x";
    public static final String BUILD_DATE = "2009-02-12";
    public static final String BUILD_NUMBER = "build-375";
    public static final String BUILD_STAMP = "kexg52";
    public static final String DOC_RELEASE_NUM = "@DOC_RELEASE_NUM@";
    public static final String DOC_ROOT = "http://docs.example/fisheye/doc/" + DOC_RELEASE_NUM;

    public String getReleaseNum() {
        return FisheyeVersionInfo.RELEASE_NUM;
    }

    public String getBuildDate() {
        return FisheyeVersionInfo.BUILD_DATE;
    }

    public String getBuildNumber() {
        return FisheyeVersionInfo.BUILD_NUMBER;
    }

    public LicenseInfo getLicense() {
        return AppConfig.getsConfig().getLicense();
    }

    /**
     * @return Returns the System Identifier for the running fisheye instance.
     */
    public String getSid() {
        // Goes through getConfig() to reach the license, while getLicense above asks the root
        // config for it directly.
        return AppConfig.getsConfig().getConfig().getLicense().getSID();
    }

    public String getDocReleaseNum() {
        return FisheyeVersionInfo.DOC_RELEASE_NUM;
    }
}
