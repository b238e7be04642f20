package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.io.FilePointerStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads the text of an RCS delta: commands "dL N" (delete N lines from line L) and "aL N" (add
 * the N lines that follow after line L).
 */
public class DiffParser {
    private final FilePointerStream in;

    public interface DiffListener {
        void delete(int line, int count);

        void startAdd(int line, int count);

        void addLine(StringFileChunk line, int lineNumber);
    }

    public DiffParser(FilePointerStream in) {
        this.in = in;
    }

    public void parseHunks(DiffListener listener) throws IOException {
        StringFileChunk cmd;
        while ((cmd = readLine()) != null) {
            String c = cmd.getText().trim();
            if (c.length() == 0) continue;
            int sp = c.indexOf(' ');
            if (sp < 2 || (c.charAt(0) != 'a' && c.charAt(0) != 'd')) {
                throw new IOException("bad delta command: " + c);
            }
            int line;
            int count;
            try {
                line = Integer.parseInt(c.substring(1, sp));
                count = Integer.parseInt(c.substring(sp + 1).trim());
            } catch (NumberFormatException e) {
                throw new IOException("bad delta command: " + c);
            }
            if (c.charAt(0) == 'd') {
                listener.delete(line, count);
            } else {
                listener.startAdd(line, count);
                for (int i = 0; i < count; i++) {
                    StringFileChunk text = readLine();
                    if (text == null) throw new IOException("delta text ends inside an add of " + count + " lines at " + line);
                    listener.addLine(text, line + i + 1);
                }
            }
        }
    }

    /**
     * One line with its newline; null at the end of the text.
     */
    private StringFileChunk readLine() throws IOException {
        long start = in.getFilePointer();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            buf.write(b);
            if (b == '\n') break;
        }
        if (buf.size() == 0) return null;
        long end = in.getFilePointer();
        return new StringFileChunk(buf.toString("ISO-8859-1"), new FileChunk(start, (int) (end - start)));
    }
}
