/*
 * Serves as a Reader over revision text stored as byte ranges of an RCS file. read hands out chars
 * from the current decoded chunk, and fill seeks to, reads and decodes the next chunk once the
 * current one is used up, leaving the stream positioned after the last chunk read.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.io.BufferedRandomAccessInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Iterator;

/**
 * Reads revision text line by line out of the RCS file, undoing the doubled @ of RCS strings.
 */
public class RevisionTextReader extends Reader {
    private final Iterator<FileChunk> lines;
    private final BufferedRandomAccessInputStream file;
    private final Charset charSet;
    private String current = "";
    private int pos = 0;

    public RevisionTextReader(Collection<FileChunk> lines, BufferedRandomAccessInputStream file, Charset charSet) {
        this.lines = lines.iterator();
        this.file = file;
        this.charSet = charSet;
    }

    /**
     * Loops rather than testing once so that chunks that decode to nothing are skipped; returns
     * false only when every chunk has been used and nothing is left.
     */
    private boolean fill() throws IOException {
        while (pos >= current.length()) {
            if (!lines.hasNext()) return false;
            FileChunk chunk = lines.next();
            file.seek(chunk.getOffset());
            ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.getLength());
            int prev = -1;
            for (int i = 0; i < chunk.getLength(); i++) {
                int b = file.read();
                // End of file ends the chunk early, keeping whatever bytes were read so far.
                if (b == -1) break;
                // A second @ right after an @ is dropped and prev is reset, so each pair collapses
                // to one: @@@@ writes @, skips, writes @, skips, giving @@.
                if (b == '@' && prev == '@') {
                    prev = -1;
                    continue;
                }
                buf.write(b);
                prev = b;
            }
            current = new String(buf.toByteArray(), charSet);
            pos = 0;
        }
        return true;
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0) return 0;
        if (!fill()) return -1;
        // Returns at most what remains of the current chunk, so one call never spans two chunks
        // and callers loop as Reader requires.
        int n = Math.min(len, current.length() - pos);
        current.getChars(pos, pos + n, cbuf, off);
        pos += n;
        return n;
    }

    /**
     * The RCS file stays open; it belongs to the change tree.
     */
    public void close() {
    }
}
