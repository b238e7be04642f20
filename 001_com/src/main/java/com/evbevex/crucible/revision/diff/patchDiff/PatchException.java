package com.evbevex.crucible.revision.diff.patchDiff;

/**
 * A patch file that cannot be read or does not parse as a unified diff.
 */
public class PatchException extends Exception {
    public PatchException(String message) {
        super(message);
    }

    public PatchException(String message, Throwable cause) {
        super(message, cause);
    }
}
