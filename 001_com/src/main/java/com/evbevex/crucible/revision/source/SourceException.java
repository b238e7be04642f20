package com.evbevex.crucible.revision.source;

/**
 * A failure reading from a review source (repository, upload or patch).
 */
public class SourceException extends Exception {
    public SourceException(String message) {
        super(message);
    }

    public SourceException(String message, Throwable cause) {
        super(message, cause);
    }

    public SourceException(Throwable cause) {
        super(cause);
    }
}
