package com.evbevex.crucible;

import com.evbevex.crucible.hibernate.DbVersion;
import com.evbevex.fisheye.FisheyeVersionInfo;

/**
 * The review module's version for the pages: it ships in the same build as the server.
 */
public class CrucibleVersionInfo {

    public String getReleaseNum() {
        return FisheyeVersionInfo.RELEASE_NUM;
    }

    public String getBuildDate() {
        return FisheyeVersionInfo.BUILD_DATE;
    }

    public String getBuildNumber() {
        return FisheyeVersionInfo.BUILD_NUMBER;
    }

    public int getDatabaseVersion() {
        return DbVersion.DATABASE_VERSION;
    }
}
