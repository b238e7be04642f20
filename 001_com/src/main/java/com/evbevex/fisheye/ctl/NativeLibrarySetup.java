package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.logging.Logs;

/**
 * Subversion is reached through svnkit's pure-Java client, so no native library is loaded; this
 * only reports the library path in the debug log.
 */
public class NativeLibrarySetup {

    public static void setup() {
        Logs.DEBUG_LOG.info("java.library.path=" + System.getProperty("java.library.path"));
    }
}
