package com.evbevex.fisheye.config;

import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.obfuscate.idbkexg52._EntityClass;

import java.io.File;
import java.io.IOException;

/**
 * The main database (data0.bin): users, profiles, watches and commit notifications.
 */
public class DB0EAV {
    /**
     * Stored in the database: the number must not change.
     */
    public static final _EntityClass COMMIT_NOTIFICATION = new _EntityClass(300);

    private static final long CACHE_SIZE = 4 * 1024 * 1024;

    public static InfinityDbHandle open(File file) throws IOException {
        file.getParentFile().mkdirs();
        InfinityDbUtil.createIfNeccessary(file);
        return new InfinityDbHandle(file, CACHE_SIZE);
    }
}
