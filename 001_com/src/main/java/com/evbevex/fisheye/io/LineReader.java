package com.evbevex.fisheye.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads text a line at a time. In MODE_UNIX only '\n' ends a line; in MODE_MIXED "\r\n", '\n' and
 * a lone '\r' all do.
 */
public abstract class LineReader implements Closeable {

    public enum Mode {
        MODE_UNIX,
        MODE_MIXED
    }

    protected final Mode mode;

    protected LineReader(Mode mode) {
        this.mode = mode;
    }

    /**
     * Reads the next character, -1 at the end.
     */
    protected abstract int readChar() throws IOException;

    /**
     * Puts back the character last read.
     */
    protected abstract void unreadChar(int c) throws IOException;

    /**
     * The next line without its terminator, or null at the end of the input.
     */
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c = readChar();
        if (c == -1) {
            return null;
        }
        while (c != -1) {
            if (c == '\n') {
                break;
            }
            if (c == '\r' && mode == Mode.MODE_MIXED) {
                int next = readChar();
                if (next != '\n' && next != -1) {
                    unreadChar(next);
                }
                break;
            }
            sb.append((char) c);
            c = readChar();
        }
        return sb.toString();
    }
}
