/*
 * Checked exception for store failures; RepositoryCache wraps a commit IOException in it.
 */
package com.evbevex.fisheye.rep;

public class DbException extends Exception {

    public DbException(String message) {
        super(message);
    }

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }

    public DbException(Throwable cause) {
        super(cause);
    }
}
