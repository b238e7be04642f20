package com.evbevex.fisheye.io;

import com.evbevex.fisheye.cvsrep.FileChunk;
import com.evbevex.fisheye.cvsrep.StringFileChunk;

import java.io.IOException;

/**
 * Reads lines of bytes (ISO-8859-1) from a FilePointerStream, telling where each line lies in the
 * file. Nothing in the text is unquoted.
 */
public class StreamLineReader extends LineReader {

    private final FilePointerStream in;
    private int pushedBack = -2;

    public StreamLineReader(Mode mode, FilePointerStream in) {
        super(mode);
        this.in = in;
    }

    protected int readChar() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return in.read();
    }

    protected void unreadChar(int c) throws IOException {
        pushedBack = c;
    }

    private long position() {
        return in.getFilePointer() - (pushedBack >= 0 ? 1 : 0);
    }

    /**
     * The next line without its terminator, with the offset and byte length (terminator
     * included) of the line in the file; null at the end of the input.
     */
    public StringFileChunk readLineWithOffsets() throws IOException {
        long start = position();
        String text = readLine();
        if (text == null) {
            return null;
        }
        return new StringFileChunk(text, new FileChunk(start, (int) (position() - start)));
    }

    public void close() throws IOException {
        in.close();
    }
}
