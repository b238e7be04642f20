/*
 * Properties are cloned on construction. Expiry checks compare the current time in milliseconds
 * with the stored time, where 0 means no limit. Issued and maintenance times come from properties:
 * missing or non-numeric values give 0, and " 5 " gives 5 after trimming.
 */
package com.evbevex.license;

import java.util.Iterator;
import java.util.Properties;

/**
 * Stand-in for the licence library's decoded licence (com.evbevex.license.EvbevexLicense): the
 * product, licence name, public id, soft and hard expiry (0 = never) and the licence properties.
 * Only code can build one: the stand-in {@link LicenseDecoder} decodes nothing.
 */
public class EvbevexLicense {
    public static final String ISSUED_KEY = "license.issued";
    public static final String MAINTENANCE_EXPIRY_KEY = "license.maintenance.expiry";

    private final String productName;
    private final String licenseName;
    private final String publicID;
    private final long softExpiry;
    private final long hardExpiry;
    private final Properties properties;

    public EvbevexLicense(String productName, String licenseName, String publicID, long softExpiry, long hardExpiry, Properties properties) {
        this.productName = productName;
        this.licenseName = licenseName;
        this.publicID = publicID;
        this.softExpiry = softExpiry;
        this.hardExpiry = hardExpiry;
        this.properties = (Properties) properties.clone();
    }

    protected EvbevexLicense(EvbevexLicense other) {
        this(other.productName, other.licenseName, other.publicID, other.softExpiry, other.hardExpiry, other.properties);
    }

    public String getProductName() {
        return productName;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getPublicID() {
        return publicID;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public Iterator getPropertyKeys() {
        return properties.stringPropertyNames().iterator();
    }

    public long getSoftExpiry() {
        return softExpiry;
    }

    public long getHardExpiry() {
        return hardExpiry;
    }

    public boolean expires() {
        return softExpiry != 0;
    }

    public boolean isExpired() {
        return expires() && System.currentTimeMillis() > softExpiry;
    }

    public boolean isTerminated() {
        return hardExpiry != 0 && System.currentTimeMillis() > hardExpiry;
    }

    public long getIssuedTime() {
        return getLongProperty(ISSUED_KEY);
    }

    public boolean maintenanceExpires() {
        return getLongProperty(MAINTENANCE_EXPIRY_KEY) != 0;
    }

    public long getMaintExpiry() {
        return getLongProperty(MAINTENANCE_EXPIRY_KEY);
    }

    public boolean isMaintenanceExpired() {
        return maintenanceExpires() && System.currentTimeMillis() > getMaintExpiry();
    }

    private long getLongProperty(String key) {
        String s = getProperty(key);
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
