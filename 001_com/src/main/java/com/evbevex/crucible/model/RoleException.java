/*
 * Checked exception that carries only a message.
 */
package com.evbevex.crucible.model;

public class RoleException extends Exception {
    public RoleException(String message) {
        super(message);
    }
}
