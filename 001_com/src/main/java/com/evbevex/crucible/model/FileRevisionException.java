package com.evbevex.crucible.model;

public class FileRevisionException extends Exception {
    public FileRevisionException(String message) {
        super(message);
    }

    public FileRevisionException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileRevisionException(Throwable cause) {
        super(cause);
    }
}
