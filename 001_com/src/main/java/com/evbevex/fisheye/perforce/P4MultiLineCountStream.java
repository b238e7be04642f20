package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4FileSpec;
import com.evbevex.fisheye.rep.DiffTextCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the lines of each file in the output of a multi-file "p4 print" written to it: a header
 * line "//path#rev - action change N (type)" and then as many bytes as the file's size. A last
 * line without a newline counts too. Each count goes to the visitor when the file's content ends.
 */
public class P4MultiLineCountStream extends OutputStream {
    private static final Pattern HEADER = Pattern.compile("^(.*#\\d+) - \\S+ change \\d+ \\((.*)\\)$");

    public interface CountVisitor {
        void visit(P4FileSpec file, int count);
    }

    private final Map<P4FileSpec, P4ChangePath> files;
    private final CountVisitor visitor;

    private final ByteArrayOutputStream header = new ByteArrayOutputStream();
    private P4FileSpec current;
    private long left;
    private int lines;
    private int last;

    public P4MultiLineCountStream(Map<P4FileSpec, P4ChangePath> files, DiffTextCache diffTextCache, long csid, CountVisitor visitor) {
        this.files = files;
        this.visitor = visitor;
    }

    public void write(int b) throws IOException {
        if (current == null) {
            if (b != '\n') {
                header.write(b);
                return;
            }
            Matcher m = HEADER.matcher(header.toString("UTF-8"));
            header.reset();
            if (!m.matches()) {
                throw new IOException("Unexpected p4 print output");
            }
            current = P4FileSpec.parse(m.group(1));
            P4ChangePath cp = files.get(current);
            if (cp == null) {
                throw new IOException("Unexpected file in p4 print output: " + current);
            }
            left = cp.getFileSize();
            lines = 0;
            last = '\n';
            if (left == 0) {
                endFile();
            }
            return;
        }
        if (b == '\n') {
            lines++;
        }
        last = b;
        if (--left == 0) {
            endFile();
        }
    }

    private void endFile() {
        visitor.visit(current, last == '\n' ? lines : lines + 1);
        current = null;
    }
}
