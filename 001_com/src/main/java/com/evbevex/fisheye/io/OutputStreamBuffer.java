package com.evbevex.fisheye.io;

import com.evbevex.fisheye.util.Disposable;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * Collects output in memory, moving it to a temporary file once it grows past a limit, so a whole
 * response can be built before any of it is sent. dispose() drops it.
 */
public class OutputStreamBuffer extends OutputStream implements Disposable {

    private static final int MEMORY_LIMIT = 1024 * 1024;

    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileOut;

    public void write(int b) throws IOException {
        write(new byte[]{(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (fileOut == null && memory.size() + len > MEMORY_LIMIT) {
            file = File.createTempFile("outbuf", ".tmp");
            fileOut = new FileOutputStream(file);
            memory.writeTo(fileOut);
            memory = null;
        }
        if (fileOut != null) {
            fileOut.write(b, off, len);
        } else {
            memory.write(b, off, len);
        }
    }

    public void close() throws IOException {
        if (fileOut != null) {
            fileOut.close();
        }
    }

    /**
     * Closes the buffer and writes its contents, decoded with the given charset, to the writer.
     */
    public void closeAndStream(Writer out, String charset) throws IOException {
        close();
        InputStream in = fileOut != null ? new BufferedInputStream(new FileInputStream(file)) : new ByteArrayInputStream(memory.toByteArray());
        Reader r = new InputStreamReader(in, charset);
        try {
            char[] buf = new char[8192];
            int n;
            while ((n = r.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            IOHelper.close(r);
        }
    }

    public void dispose() {
        IOHelper.close(fileOut);
        if (file != null) {
            file.delete();
            file = null;
        }
        memory = null;
    }
}
