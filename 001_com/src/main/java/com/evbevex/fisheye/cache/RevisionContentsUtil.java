package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.io.StreamIndexedLineReader;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Copies revision contents out of a cache into files.
 */
public class RevisionContentsUtil {

    /**
     * Writes the text of the revision to tmpFile and reads it back as lines in the revision's
     * encoding.
     */
    public static IndexedLineReader getUnicodeTextRevision(RevisionCache rc, FileRevision rev, File tmpFile, String kopts, String symrev) throws IOException, DbException {
        RevInfoKey key = rev.getRevInfoKey();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
        try {
            rc.getTextRevision(key, out, kopts, symrev);
        } finally {
            out.close();
        }
        return new StreamIndexedLineReader(tmpFile, rc.getTextEncoding(key).name());
    }

    public static void getBinaryRevision(RevisionCache rc, RevInfoKey key, File file) throws IOException, DbException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            rc.getBinaryRevision(key, out);
        } finally {
            out.close();
        }
    }
}
