package com.evbevex.fisheye.cvsrep;

/**
 * A line of revision text together with where it lies in the RCS file.
 */
public class StringFileChunk {
    private final String text;
    private final FileChunk fileChunk;

    public StringFileChunk(String text, FileChunk fileChunk) {
        this.text = text;
        this.fileChunk = fileChunk;
    }

    public String getText() {
        return text;
    }

    public FileChunk getFileChunk() {
        return fileChunk;
    }

    public String toString() {
        return text;
    }
}
