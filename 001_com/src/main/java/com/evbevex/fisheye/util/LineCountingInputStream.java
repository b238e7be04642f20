/*
 * Wraps an input stream so that every byte read, skipped or drained is passed through consume.
 * That method forwards the byte to the client, then feeds a private LineCountingOutputStream one
 * character at a time. In BOM mode the first two bytes are held back until they can be checked for
 * a byte order mark.
 */
package com.evbevex.fisheye.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the lines of the text read through it (as LineCountingOutputStream does) and hands every
 * byte read to an optional client. In BOM mode a UTF-16 byte order mark at the start makes it
 * count two-byte characters; otherwise each byte is a character.
 */
public class LineCountingInputStream extends FilterInputStream {

    public enum CharMode {
        BYTES,
        BOM
    }

    private final CharMode charMode;
    private final DuplicatingOutputStream.Client client;
    private final LineCountingOutputStream counter = new LineCountingOutputStream();
    private long position = 0;
    /**
     * Bytes per counted character: 1, or 2 once a UTF-16 mark is found.
     */
    private int unitSize = 1;
    private boolean bigEndian = true;
    /**
     * Holds the first byte in BOM mode until the second shows whether it began a mark.
     */
    private int firstByte = -1;
    /**
     * The first byte of a two-byte character still waiting for its partner, or -1 when none is
     * held.
     */
    private int pending = -1;

    public LineCountingInputStream(InputStream in) {
        this(in, CharMode.BYTES, null);
    }

    public LineCountingInputStream(InputStream in, CharMode charMode, DuplicatingOutputStream.Client client) {
        super(in);
        this.charMode = charMode;
        this.client = client;
    }

    /**
     * The client receives every byte, including the mark bytes, which are not counted as
     * characters.
     */
    private void consume(int b) throws IOException {
        if (client != null) {
            client.write(b);
        }
        position++;
        if (charMode == CharMode.BOM && position == 1) {
            firstByte = b;
            return;
        }
        if (charMode == CharMode.BOM && position == 2) {
            if (firstByte == 0xfe && b == 0xff || firstByte == 0xff && b == 0xfe) {
                unitSize = 2;
                bigEndian = firstByte == 0xfe;
                // The mark itself is not counted: FE FF means big-endian and FF FE little-endian.
                return;
            }
            // No mark was found, so the held first byte is counted now, and the second byte falls
            // through and is counted as a single byte.
            counter.countChar(firstByte);
        }
        if (unitSize == 1) {
            counter.countChar(b);
        } else if (pending < 0) {
            pending = b;
        } else {
            // Joins the two bytes in mark order: big-endian 00 0A and little-endian 0A 00 both
            // give 0x0A, a newline.
            counter.countChar(bigEndian ? (pending << 8) | b : (b << 8) | pending);
            pending = -1;
        }
    }

    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            consume(b);
        }
        return b;
    }

    public int read(byte[] buf, int off, int len) throws IOException {
        int n = super.read(buf, off, len);
        // At end of stream n is -1, so the loop does not run.
        for (int i = 0; i < n; i++) {
            consume(buf[off + i] & 0xff);
        }
        return n;
    }

    /**
     * Skips by reading byte by byte, so skipped bytes are still forwarded and counted.
     */
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    public void readFully() throws IOException {
        byte[] buf = new byte[8192];
        while (read(buf, 0, buf.length) != -1) {
        }
    }

    public int getLineCount() {
        // When only one byte arrived, it was held in firstByte and never counted. Raising position
        // keeps a second call from counting it again.
        if (charMode == CharMode.BOM && position == 1) {
            // a single byte: no mark after all
            counter.countChar(firstByte);
            position++;
        }
        return counter.getLineCount();
    }
}
