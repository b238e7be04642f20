/*
 * Optimizes Lucene indexes from the command line. mainImpl gathers directories from every argument
 * split on commas, dropping blank pieces. If the instance lock is taken, it forwards the absolute
 * paths to the running instance. Otherwise it opens each index itself with an IndexWriter and
 * optimizes it. A failure on one directory prints a message and sets exit code 1, but the
 * remaining directories are still processed. ShutdownService calls optimize directly for indexes
 * that no running repository holds.
 */
package com.evbevex.fisheye.ctl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Optimizes the Lucene indexes in the given directories (comma or space separated); a running
 * instance optimizes them itself, through its control port.
 */
public class Optimize extends BaseCommand {

    public static void main(String[] args) {
        int rc = mainImpl(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    public static int mainImpl(String[] args) {
        List<File> dirs = new ArrayList<File>();
        for (String arg : args) {
            // "a,,b" splits into "a", "" and "b"; the empty piece is skipped, and separate
            // arguments give the space-separated form.
            for (String path : arg.split(",")) {
                if (path.trim().length() > 0) {
                    dirs.add(new File(path.trim()));
                }
            }
        }
        if (dirs.isEmpty()) {
            System.err.println("Usage: optimize path,[path ...]");
            return 1;
        }
        InstanceLock lock = InstanceLock.acquireLock();
        if (lock == null) {
            // the running instance holds the indexes' write locks: it optimizes them itself
            List<String> command = new ArrayList<String>();
            command.add("optimize");
            for (File dir : dirs) {
                // Paths go out absolute because the running instance is another process and would
                // resolve relative paths against its own working directory.
                command.add(dir.getAbsolutePath());
            }
            return runRemote(command);
        }
        int rc = 0;
        for (File dir : dirs) {
            try {
                optimize(dir);
                System.out.println("Optimized " + dir);
            } catch (IOException e) {
                System.err.println("Could not optimize " + dir + ": " + e.getMessage());
                rc = 1;
            }
        }
        lock.release();
        return rc;
    }

    static void optimize(File dir) throws IOException {
        // A directory without an index fails with "no index found" instead of reaching the
        // IndexWriter.
        if (!IndexReader.indexExists(dir)) {
            throw new IOException("no index found");
        }
        // create=false opens the existing index for writing instead of replacing it with an empty
        // one.
        IndexWriter writer = new IndexWriter(FSDirectory.getDirectory(dir), new SimpleAnalyzer(), false,
                IndexWriter.MaxFieldLength.UNLIMITED);
        try {
            writer.optimize();
        } finally {
            // close runs in the finally so the writer is released even when optimize throws.
            writer.close();
        }
    }
}
