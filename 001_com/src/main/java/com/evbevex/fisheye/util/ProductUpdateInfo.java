/*
 * Holds one advertised release: its version, download link, build date and a flag for whether it
 * needs more maintenance. The values are set once in the constructor and never change.
 */
package com.evbevex.fisheye.util;

import java.util.Date;

/**
 * A release advertised by the update site.
 */
public class ProductUpdateInfo {

    private final String version;
    private final String downloadUrl;
    /**
     * Set by ProductUpdateInfoParser from the build date and the licence's latest allowed build.
     */
    private final boolean needAdditionalMaintenance;
    private final Date buildDate;

    public ProductUpdateInfo(String version, String downloadUrl, boolean needAdditionalMaintenance, Date buildDate) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.needAdditionalMaintenance = needAdditionalMaintenance;
        this.buildDate = buildDate;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * True when the release was built after the licence's maintenance allows.
     */
    public boolean getNeedAdditionalMaintenance() {
        return needAdditionalMaintenance;
    }

    public Date getBuildDate() {
        return buildDate;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ProductUpdateInfo)) {
            return false;
        }
        ProductUpdateInfo p = (ProductUpdateInfo) o;
        // All four fields must match; CompareUtil.equals treats two nulls as equal.
        return CompareUtil.equals(version, p.version) && CompareUtil.equals(downloadUrl, p.downloadUrl)
                && needAdditionalMaintenance == p.needAdditionalMaintenance && CompareUtil.equals(buildDate, p.buildDate);
    }

    public int hashCode() {
        // Hashes the version alone; equal objects share a version, so this stays consistent with
        // equals.
        return version == null ? 0 : version.hashCode();
    }
}
