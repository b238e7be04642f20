/*
 * A SourceException subtype whose constructors take a message, a message with its cause, or only a
 * cause.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.revision.source.SourceException;

public class FileRevisionException extends SourceException {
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
