/*
 * Checked exception with message, message-and-cause and cause-only constructors, each passing
 * straight to Exception.
 */
package com.evbevex.fisheye.rep;

public class RepositoryClientException extends Exception {

    public RepositoryClientException(String message) {
        super(message);
    }

    public RepositoryClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public RepositoryClientException(Throwable cause) {
        super(cause);
    }
}
