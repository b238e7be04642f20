package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.File;
import java.io.IOException;

public class InfinityDbUtil {

    /**
     * Creates an empty database file unless one is already there.
     */
    public static void createIfNeccessary(File dbfile) throws IOException {
        if (!dbfile.exists()) {
            _kexg52IDB.create(dbfile.getPath(), false).close();
        }
    }
}
