package com.evbevex.fisheye.cvsrep;

/**
 * Where a line of revision text lies in the RCS file: its offset and length in bytes, as stored
 * (with the doubled @ of RCS strings).
 */
public class FileChunk implements Comparable<FileChunk> {
    private final long offset;
    private final int length;

    public FileChunk(long offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int compareTo(FileChunk o) {
        if (offset != o.offset) return offset < o.offset ? -1 : 1;
        return length - o.length;
    }

    public boolean equals(Object o) {
        return o instanceof FileChunk && compareTo((FileChunk) o) == 0;
    }

    public int hashCode() {
        return (int) (offset ^ (offset >>> 32)) * 31 + length;
    }

    public String toString() {
        return "[" + offset + "+" + length + "]";
    }
}
