/*
 * Reads a file through a 16 KB window. bufferStart is the file offset of buffer[0], bufferLength
 * counts the valid bytes and bufferPos marks the next byte, so the stream position is bufferStart
 * + bufferPos. fill moves the window to just after the current one. seek either moves within the
 * window or empties it, so the next read refills from the new position.
 */
package com.evbevex.fisheye.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A buffered stream over a file that can be repositioned with seek.
 */
public class BufferedRandomAccessInputStream extends FilePointerStream {

    private static final int BUFFER_SIZE = 16384;

    private final RandomAccessFile file;
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private long bufferStart = 0;
    private int bufferLength = 0;
    private int bufferPos = 0;

    public BufferedRandomAccessInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    private boolean fill() throws IOException {
        // Moves past the used window. After a seek outside the window bufferLength is 0, so the
        // refill starts exactly at the seek target.
        bufferStart += bufferLength;
        bufferPos = 0;
        file.seek(bufferStart);
        int n = file.read(buffer, 0, buffer.length);
        // At end of file read returns -1; it is kept as 0 so that the sums using bufferLength stay
        // valid.
        bufferLength = Math.max(n, 0);
        return n > 0;
    }

    public int read() throws IOException {
        if (bufferPos >= bufferLength && !fill()) {
            return -1;
        }
        return buffer[bufferPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufferPos >= bufferLength && !fill()) {
            return -1;
        }
        // A bulk read returns at most what is left in the window, which may be fewer bytes than
        // asked, as InputStream allows.
        int n = Math.min(len, bufferLength - bufferPos);
        System.arraycopy(buffer, bufferPos, b, off, n);
        bufferPos += n;
        return n;
    }

    public long getFilePointer() {
        return bufferStart + bufferPos;
    }

    public void seek(long pos) throws IOException {
        // The window's end counts as inside it: with a window over 0..16384, seeking to 16384 puts
        // bufferPos at the end, so the next read refills from 16384.
        if (pos >= bufferStart && pos <= bufferStart + bufferLength) {
            bufferPos = (int) (pos - bufferStart);
        } else {
            bufferStart = pos;
            bufferLength = 0;
            bufferPos = 0;
        }
    }

    public long length() throws IOException {
        return file.length();
    }

    public void close() throws IOException {
        file.close();
    }
}
