package com.evbevex.crucible.hibernate;

/**
 * A failure setting up or upgrading the review database.
 */
public class CruDBException extends Exception {
    public CruDBException(String message) {
        super(message);
    }

    public CruDBException(Throwable cause) {
        super(cause);
    }

    public CruDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
