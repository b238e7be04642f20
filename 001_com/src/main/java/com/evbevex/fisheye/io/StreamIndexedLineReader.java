/*
 * Loads the whole file into one String in the constructor, decoded with the given charset.
 * IndexedLineReader then splits that String into lines.
 */
package com.evbevex.fisheye.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An IndexedLineReader over the text of a file (UTF-8 unless a charset is given).
 */
public class StreamIndexedLineReader extends IndexedLineReader {

    private final String text;

    public StreamIndexedLineReader(File file) throws IOException {
        this(file, "UTF-8");
    }

    public StreamIndexedLineReader(File file, String charset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOHelper.copyStream(in, out);
            // Decoding runs after every byte is read, so a multibyte character split across copy
            // buffers still decodes whole; the full file is held in memory.
            text = out.toString(charset);
        } finally {
            IOHelper.close(in);
        }
    }

    public CharSequence getCharSequence() {
        return text;
    }
}
