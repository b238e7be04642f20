/*
 * Reads the output of a multi-file p4 print from one stream. It alternates between reading a
 * header line and handing the callback a stream limited to that file's byte count from the size
 * map. A file whose header does not match, or that has no entry in the map, stops the run with a
 * P4ClientException. Whatever the callback leaves unread is skipped, so the next read starts at
 * the next header.
 */
package com.evbevex.fisheye.perforce.client;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the output of a multi-file "p4 print" into the files: each file is a header line
 * "//path#rev - action change N (type)" followed by its content, whose size is known from the
 * content map. Each file's content goes to the callback as a stream of its own.
 */
public class P4InputDemuxer {
    /**
     * Group 1 is "path#rev", for example "//depot/a.c#4" from "//depot/a.c#4 - edit change 123
     * (text)". The whole line must match.
     */
    static final Pattern HEADER = Pattern.compile("^(.*#\\d+) - \\S+ change \\d+ \\((.*)\\)$");

    public interface Callback {
        void processFile(P4FileSpec file, InputStream is);
    }

    private final P4Process process;
    private final InputStream in;
    private final Object2LongMap<P4FileSpec> sizes;
    private final Callback callback;

    public P4InputDemuxer(P4Process process, InputStream in, Object2LongMap<P4FileSpec> sizes, Callback callback) {
        this.process = process;
        this.in = in;
        this.sizes = sizes;
        this.callback = callback;
    }

    public void process() throws IOException, P4ClientException {
        for (String header = readLine(); header != null; header = readLine()) {
            P4FileSpec file = parseHeader(header);
            if (file == null || !sizes.containsKey(file)) {
                throw new P4ClientException("Unexpected p4 print output: " + header);
            }
            // A one-element array so the anonymous stream can count down the bytes left. A size of
            // 0 gives an empty stream at once.
            final long[] left = {sizes.getLong(file)};
            InputStream content = new FilterInputStream(in) {
                public int read() throws IOException {
                    if (left[0] <= 0) return -1;
                    int c = super.read();
                    if (c >= 0) left[0]--;
                    return c;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    if (left[0] <= 0) return -1;
                    // Asks for no more than the bytes left, so a read never takes bytes of the
                    // next header. With 10 left and len 4096, at most 10 bytes are requested.
                    int n = super.read(b, off, (int) Math.min(len, left[0]));
                    if (n > 0) left[0] -= n;
                    return n;
                }

                // Closing does nothing, so a callback that closes its stream does not close the
                // shared stream that the later files still need.
                public void close() {
                }
            };
            callback.processFile(file, content);
            // Drains the rest of this file, so the next readLine starts exactly at the following
            // header.
            while (content.read() >= 0) {
                // skip what the callback left
            }
        }
    }

    static P4FileSpec parseHeader(String header) {
        Matcher m = HEADER.matcher(header);
        return m.matches() ? P4FileSpec.parse(m.group(1)) : null;
    }

    /**
     * Reads one byte at a time straight from the shared stream. No bytes past the newline are
     * consumed, and the file content after the header stays in place. A last line without '\n' is
     * still returned. Null comes only at end of stream with nothing read. An empty line returns
     * "", which then fails the header match.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(process.getEncoding());
    }
}
