/*
 * Checked exception that carries only a message.
 */
package com.evbevex.crucible.model;

public class PermaIdFormatException extends Exception {
    public PermaIdFormatException(String message) {
        super(message);
    }
}
