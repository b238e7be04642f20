package com.evbevex.fisheye.cvsrep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * One command of an RCS delta: delete count lines from line, or add count lines after line.
 */
public class Chunk {
    private final boolean add;
    private final int line;
    private final int count;
    private final List<FileChunk> text = new ArrayList<FileChunk>();

    /**
     * Orders by line, a delete before an add at the same line.
     */
    public static class ChunkComparer implements Comparator<Chunk> {
        public int compare(Chunk a, Chunk b) {
            if (a.line != b.line) return a.line < b.line ? -1 : 1;
            if (a.add == b.add) return 0;
            return a.add ? 1 : -1;
        }
    }

    public Chunk(boolean add, int line, int count) {
        this.add = add;
        this.line = line;
        this.count = count;
    }

    public boolean isAdd() {
        return add;
    }

    public boolean isDelete() {
        return !add;
    }

    public int getLine() {
        return line;
    }

    public int getCount() {
        return count;
    }

    public void addLine(FileChunk line) {
        text.add(line);
    }

    /**
     * The added lines; empty for a delete.
     */
    public List<FileChunk> getText() {
        return text;
    }

    public String toString() {
        return (add ? "a" : "d") + line + " " + count;
    }
}
