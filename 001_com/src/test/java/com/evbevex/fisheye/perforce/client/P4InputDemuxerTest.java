/*
 * Feeds canned multi-file print output to P4InputDemuxer and records, for each file spec, what the
 * callback reads. The size map gives each expected file's byte count, and a header line begins
 * each file. The readAll flag checks that content the callback leaves unread does not upset the
 * finding of the next header.
 */
package com.evbevex.fisheye.perforce.client;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class P4InputDemuxerTest {
    /**
     * The process object is only handed to the demuxer. Its processOutput is overridden to do
     * nothing.
     */
    private final P4Process process = new P4Process(new String[]{"p4"}, null, 1000, "UTF-8") {
        protected void processOutput(InputStream is, String encoding) {
        }
    };

    private Map<P4FileSpec, String> demux(String output, Object2LongMap<P4FileSpec> sizes, final boolean readAll) throws Exception {
        final Map<P4FileSpec, String> files = new LinkedHashMap<P4FileSpec, String>();
        new P4InputDemuxer(process, new ByteArrayInputStream(output.getBytes("UTF-8")), sizes, new P4InputDemuxer.Callback() {
            public void processFile(P4FileSpec file, InputStream is) {
                try {
                    StringBuilder sb = new StringBuilder();
                    // With readAll false the loop stops after two chars, leaving the rest of the
                    // file in the stream.
                    for (int c; (readAll || sb.length() < 2) && (c = is.read()) >= 0;) {
                        sb.append((char) c);
                    }
                    files.put(file, sb.toString());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).process();
        return files;
    }

    @Test
    public void multiFilePrintIsSplitByHeaderAndSize() throws Exception {
        // The depot path itself contains " - ", the same text that separates the header fields,
        // and must still be recognised as this file.
        P4FileSpec a = new P4FileSpec("//depot/a - b.txt", 2);
        P4FileSpec b = new P4FileSpec("//depot/b.txt", 1);
        Object2LongMap<P4FileSpec> sizes = new Object2LongOpenHashMap<P4FileSpec>();
        // The sizes are the byte counts of the contents: "x\ny\nz\n" is 6 bytes and "no\n" is 3.
        sizes.put(a, 6);
        sizes.put(b, 3);
        String out = "//depot/a - b.txt#2 - edit change 5 (text)\nx\ny\nz\n//depot/b.txt#1 - add change 3 (text)\nno\n";

        Map<P4FileSpec, String> files = demux(out, sizes, true);
        assertEquals("x\ny\nz\n", files.get(a));
        assertEquals("no\n", files.get(b));

        // content the callback leaves unread is skipped, so the next header is still found
        files = demux(out, sizes, false);
        assertEquals("x\n", files.get(a));
        // Only two chars are read, so b's trailing newline is not recorded.
        assertEquals("no", files.get(b));
    }

    @Test
    public void fileNotAskedForIsAnError() throws Exception {
        Object2LongMap<P4FileSpec> sizes = new Object2LongOpenHashMap<P4FileSpec>();
        try {
            // The size map is empty, so the header names a file nobody asked for and a
            // P4ClientException must come out.
            demux("//depot/c.txt#1 - add change 3 (text)\nhi\n", sizes, true);
            fail();
        } catch (P4ClientException expected) {
        }
    }
}
