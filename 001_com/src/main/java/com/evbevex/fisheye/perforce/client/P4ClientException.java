package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.rep.RepositoryClientException;

/**
 * A p4 command that could not be run or that reported an error.
 */
public class P4ClientException extends RepositoryClientException {
    public P4ClientException(String message) {
        super(message);
    }

    public P4ClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public P4ClientException(Throwable cause) {
        super(cause);
    }
}
