/*
 * Reads or writes a small properties file holding a version string and a numeric serial, and
 * returns an immutable holder of both. readExisting loads the file and requires a serial that
 * parses; createNew uses the current clock reading in milliseconds as the serial, writes both keys
 * and returns the values it stored.
 */
package com.evbevex.fisheye.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The cache.properties of a repository cache: the cache format version and the serial number a
 * newly made cache gets, so that revision ids stored elsewhere can tell an old cache from a new
 * one.
 */
public class RevisionCacheProperties {
    private static final String VERSION = "version";
    private static final String SERIAL = "serial";

    private final String version;
    private final long serial;

    private RevisionCacheProperties(String version, long serial) {
        this.version = version;
        this.serial = serial;
    }

    public static RevisionCacheProperties readExisting(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            // The stream is closed in the finally block, so the file is released even when load
            // throws.
            p.load(in);
        } finally {
            in.close();
        }
        // A missing serial is an error, but a missing version is allowed and leaves version null.
        String serial = p.getProperty(SERIAL);
        if (serial == null) {
            throw new IOException("no " + SERIAL + " in " + file);
        }
        try {
            // Trimming lets surrounding whitespace through, so " 42 " gives 42.
            return new RevisionCacheProperties(p.getProperty(VERSION), Long.parseLong(serial.trim()));
        } catch (NumberFormatException e) {
            // A serial that is not a number is reported as an IOException, so callers only ever
            // see IOException.
            throw new IOException("bad " + SERIAL + " in " + file + ": " + serial);
        }
    }

    public static RevisionCacheProperties createNew(File file, String version) throws IOException {
        RevisionCacheProperties props = new RevisionCacheProperties(version, System.currentTimeMillis());
        Properties p = new Properties();
        p.setProperty(VERSION, version);
        // The serial is written as decimal text, the same form that parseLong in readExisting
        // reads back.
        p.setProperty(SERIAL, Long.toString(props.serial));
        OutputStream out = new FileOutputStream(file);
        try {
            p.store(out, "repository cache");
        } finally {
            out.close();
        }
        return props;
    }

    public String getVersion() {
        return version;
    }

    public long getSerial() {
        return serial;
    }
}
