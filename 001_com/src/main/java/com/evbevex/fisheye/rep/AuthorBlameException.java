/*
 * Checked exception carrying only a message; AuthorLinecountCalculator logs it and continues.
 */
package com.evbevex.fisheye.rep;

public class AuthorBlameException extends Exception {

    public AuthorBlameException(String message) {
        super(message);
    }
}
