/*
 * Signals that gathering a revision's diff information failed or was stopped.
 */
package com.evbevex.fisheye.svn.diff;

public class SvnDiffException extends Exception {

    public SvnDiffException(String message) {
        super(message);
    }

    public SvnDiffException(String message, Throwable cause) {
        super(message, cause);
    }
}
