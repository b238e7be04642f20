/*
 * Feeds LineReader from a Reader. The Reader is wrapped in a PushbackReader, so the character read
 * after a '\r' in mixed mode can be put back.
 */
package com.evbevex.fisheye.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class ReaderLineReader extends LineReader {

    private final PushbackReader in;

    public ReaderLineReader(Mode mode, Reader in) {
        super(mode);
        this.in = new PushbackReader(in);
    }

    protected int readChar() throws IOException {
        return in.read();
    }

    protected void unreadChar(int c) throws IOException {
        in.unread(c);
    }

    public void close() throws IOException {
        in.close();
    }
}
