package com.evbevex.fisheye;

/**
 * A login or request refused because the licence does not allow it; the message is shown to the
 * user.
 */
public class LicensePolicyException extends Exception {

    public LicensePolicyException(String message) {
        super(message);
    }
}
