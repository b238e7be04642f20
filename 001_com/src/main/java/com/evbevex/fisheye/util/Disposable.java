/*
 * Declares a single release hook, dispose, which may throw any exception.
 */
package com.evbevex.fisheye.util;

public interface Disposable {
    void dispose() throws Exception;
}
