package com.evbevex.fisheye.license;

/**
 * A licence that is missing, cannot be decoded, has terminated or does not cover this build.
 */
public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
