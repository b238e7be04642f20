package com.evbevex.fisheye;

import com.evbevex.fisheye.rep.RevInfoKey;
import java.io.IOException;

/**
 * A requested path or revision that does not exist (or cannot be shown); the web layer answers 404.
 */
public class PathNotFoundException extends IOException {

    public PathNotFoundException(String message) {
        super(message);
    }

    public PathNotFoundException(String message, RevInfoKey key) {
        super(message + ": " + key);
    }
}
