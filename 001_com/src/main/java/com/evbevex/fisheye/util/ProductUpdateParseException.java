/*
 * A checked exception for a release document that cannot be read into a release.
 */
package com.evbevex.fisheye.util;

public class ProductUpdateParseException extends Exception {

    public ProductUpdateParseException(String message) {
        super(message);
    }

    public ProductUpdateParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
