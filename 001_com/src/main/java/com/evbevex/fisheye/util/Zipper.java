/*
 * Collects files under chosen in-archive paths and writes them as one zip archive; a separate
 * static method extracts a zip file into a directory. add expands directories recursively into
 * their files and stores each one in an insertion-ordered map. zip later walks that map and skips
 * null or missing files with warnings, so files are read only when zip is called. unzip uses none
 * of the collected state.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/** zips files up. */
public class Zipper {
    /**
     * Insertion order is archive order. Adding the same path again replaces its file but keeps the
     * original position.
     */
    private Map<Path, File> files = new LinkedHashMap<Path, File>();

    private final Logger statusLogger;

    public Zipper(Logger logger) {
        // Falls back to an anonymous logger, so the status logger calls below never need a null
        // check.
        statusLogger = logger!=null ? logger : Logs.makeAnonymousLogger(); 
    }

    public void add(Path pathInZipPrefix, File filePrefix, String suffix) {
        // The suffix is joined onto both the archive prefix and the file prefix, so the archive
        // mirrors the relative layout on disk.
        add(new Path(pathInZipPrefix, suffix), new File(filePrefix, suffix));
    }

    public void add(Path pathInZip, File file) {
        // A null file is stored as is and reported later by zip. A directory gets no entry of its
        // own, only its contained files do, so empty directories are left out of the archive.
        if (file!=null && file.isDirectory()) {
            File[] files = file.listFiles();
            for (File entry : files) {
                add(new Path(pathInZip, entry.getName()), entry);
            }
        } else {
            this.files.put(pathInZip, file);
        }
    }

    public void zip(OutputStream destination) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(destination));
        try {
            out.setComment("zip, created by FishEye");
            for (Map.Entry<Path,File> entry : files.entrySet()) {
                Path path = entry.getKey();
                File file = entry.getValue();
                if (file==null) {
                    final String msg = "Not adding file for path: " + path +
                            ". File is null.";
                    statusLogger.warn(msg);
                    Logs.APP_LOG.warn(msg);
                    continue;
                } else if (!file.exists()) {
                    final String msg = "File does not exist " + file.getAbsolutePath() +
                            " (as path " + path + ").";
                    statusLogger.warn(msg);
                    Logs.APP_LOG.info(msg);
                    continue;
                }
                final String msg = "adding entry: " + file.getAbsolutePath() + ", as " + path;
                statusLogger.debug(msg);
                Logs.APP_LOG.debug(msg);

                ZipEntry zentry = new ZipEntry(path.toString());
                // The entry timestamp copies the file's last-modified time.
                zentry.setTime(file.lastModified());
                out.putNextEntry(zentry);
                try {
                    IOHelper.copyStream(file, out);
                } catch (IOException e) {
                    final String emsg = "Could not copy file " + file;
                    statusLogger.error(emsg, e);
                    Logs.APP_LOG.error(emsg, e);
                    // The copy error is logged to both loggers and rethrown, which ends the loop;
                    // the finally block still finishes and closes the stream.
                    throw e;
                }
                out.closeEntry();
            }
        } finally {
            // finish writes the zip central directory; close then also closes the caller's
            // destination stream.
            out.finish();
            out.close();
        }
    }

    public static void unzip(File source, File dest) throws IOException {
        if (dest == null) {
            throw new NullPointerException("Destination is null");
        }

        if (!dest.exists()) {
            // A failed mkdirs is caught by the isDirectory check that follows.
            dest.mkdirs();
        }

        if (!dest.isDirectory()) {
            throw new IOException("Destination must be a directory. (" + dest.getName() + ")");
        }
        // The trailing separator stops the prefix check from accepting a sibling directory that
        // shares the name, for example /tmp/outside/x when dest is /tmp/out.
        String destPrefix = dest.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(source);
        try {
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zentry = (ZipEntry) entries.nextElement();
            // Entry names are resolved against dest. Canonical paths collapse ".." segments, so
            // the check below sees where the file would really be written.
            File f = new File(dest, zentry.getName());
            // refuse entries that would land outside the destination directory
            if (!f.getCanonicalPath().startsWith(destPrefix)) {
                throw new IOException("Zip entry is outside the destination directory: " + zentry.getName());
            }
            // Parent directories are created for every entry, including directory entries, which
            // get nothing else. A file entry overwrites any existing file at its path.
            f.getParentFile().mkdirs();
            if (!zentry.isDirectory()) {
                OutputStream out = null;
                InputStream in = null;
                try {
                    in = new BufferedInputStream(zipFile.getInputStream(zentry));
                    out = new BufferedOutputStream(new FileOutputStream(f));
                    IOHelper.copyStream(in, out);
                    out.flush();
                }
                finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }
        }
        } finally {
            zipFile.close();
        }
    }
}
