/*
 * Static helpers for streams and files. They copy between streams, files and strings through an 8
 * KB buffer, read and write UTF-8 text, and create or delete files and directories. The copy
 * methods build on copyStream(InputStream, OutputStream), and the variants that take files close
 * every stream they open in finally blocks. Input streams are closed quietly through close, while
 * output streams are closed directly, so a failed close surfaces. Delete failures are logged or
 * ignored, while create failures throw IOException.
 */
package com.evbevex.fisheye.io;

import com.evbevex.fisheye.logging.Logs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class IOHelper {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Closes quietly: null is ignored and a failure is only logged.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logs.APP_LOG.debug("error closing " + c, e);
            }
        }
    }

    /**
     * Reads until -1 and returns the byte count as a long, so a copy past 2 GB still counts right;
     * neither stream is closed here.
     */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[BUFFER_SIZE];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    public static void copyStream(File from, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            copyStream(in, out);
        } finally {
            close(in);
        }
    }

    public static void copyStream(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            copyStream(in, out);
        } finally {
            // The output is closed directly and not through close, so a failed close is thrown to
            // the caller.
            out.close();
        }
    }

    public static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // copyStream(InputStream, File) opens and closes the output file; only the input is
            // closed here.
            copyStream(in, to);
        } finally {
            close(in);
        }
    }

    public static void copyCharSequenceToFile(CharSequence s, File f) throws IOException {
        copyStringToFile(s.toString(), f);
    }

    public static String copyFileToString(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            // Decoding runs once all bytes are in memory, so a multibyte character split across
            // two read buffers still decodes whole.
            return out.toString("UTF-8");
        } finally {
            close(in);
        }
    }

    public static void copyStringToFile(String s, File f) throws IOException {
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        try {
            w.write(s);
        } finally {
            w.close();
        }
    }

    /**
     * Writes the text as one line.
     */
    public static void write(Writer w, String text) throws IOException {
        w.write(text);
        w.write('\n');
    }

    public static void write(OutputStream out, byte b) throws IOException {
        out.write(b);
    }

    public static void mkdirs(File dir) throws IOException {
        // An existing directory passes. Otherwise a false result from mkdirs throws, for example
        // when a plain file already has that name.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + dir);
        }
    }

    public static void createNewFile(File f) throws IOException {
        // createNewFile returns false when the file exists, so this throws instead of reusing the
        // file.
        if (!f.createNewFile()) {
            throw new IOException("Could not create file " + f + ": it already exists");
        }
    }

    public static void deleteFile(File f) {
        // A missing file counts as deleted and is not logged.
        if (f.exists() && !f.delete()) {
            Logs.APP_LOG.warn("Could not delete " + f);
        }
    }

    public static void deleteIfEmpty(File f) {
        // Only an existing plain file of length 0 is deleted, and a failed delete is ignored.
        if (f != null && f.isFile() && f.length() == 0) {
            f.delete();
        }
    }

    public static boolean recursiveDelete(File f, int maxDepth) {
        return recursiveDelete(f, maxDepth, true);
    }

    /**
     * Deletes the contents of the directory down to maxDepth levels, then the directory itself
     * when deleteRoot is set. Returns false if something could not be deleted.
     */
    public static boolean recursiveDelete(File f, int maxDepth, boolean deleteRoot) {
        boolean ok = true;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // A subdirectory is deleted only while depth remains. With maxDepth 0, any
                    // subdirectory makes the result false and stays in place, and because && stops
                    // early, its contents are not touched either.
                    ok &= maxDepth > 0 && recursiveDelete(child, maxDepth - 1, true);
                } else {
                    ok &= child.delete();
                }
            }
        }
        // With deleteRoot false, only the contents are cleared. A directory that still holds
        // entries fails to delete, and the result becomes false.
        if (deleteRoot && f.exists()) {
            ok &= f.delete();
        }
        if (!ok) {
            Logs.APP_LOG.warn("Could not delete all of " + f);
        }
        return ok;
    }
}
