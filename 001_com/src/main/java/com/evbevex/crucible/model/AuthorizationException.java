/*
 * A checked exception that carries only a message.
 */
package com.evbevex.crucible.model;

public class AuthorizationException extends Exception {
    public AuthorizationException(String message) {
        super(message);
    }
}
