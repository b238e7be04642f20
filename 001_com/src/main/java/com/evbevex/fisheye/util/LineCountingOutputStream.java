package com.evbevex.fisheye.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the lines of the text written to it: "\r\n", '\n' and a lone '\r' end a line, and a last
 * line without terminator counts too.
 */
public class LineCountingOutputStream extends OutputStream implements DuplicatingOutputStream.Client {

    private int lines = 0;
    private boolean inLine = false;
    private boolean afterCR = false;

    public void write(int b) throws IOException {
        countChar(b & 0xff);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            countChar(b[i] & 0xff);
        }
    }

    void countChar(int c) {
        if (c == '\n') {
            if (!afterCR) {
                lines++;
            }
            inLine = false;
            afterCR = false;
        } else if (c == '\r') {
            lines++;
            inLine = false;
            afterCR = true;
        } else {
            inLine = true;
            afterCR = false;
        }
    }

    public int getLineCount() {
        return lines + (inLine ? 1 : 0);
    }
}
