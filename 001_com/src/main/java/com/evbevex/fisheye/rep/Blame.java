/*
 * Holds the blame of a file as a list of chunks. Each chunk is a run of lines credited to one set
 * of author, path, revision, comment and date.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;

import java.util.Date;
import java.util.List;

public class Blame {

    public static final int MAX_CHUNK_LENGTH = 8000;

    /**
     * A snapshot: the FileRevision constructor copies the five values once, so later reads do not
     * go back to the revision.
     */
    public static class BlameInfo {
        private String author;
        private Path path;
        private String revision;
        private String comment;
        /**
         * Milliseconds since the epoch, since getDateValue passes it straight to Date.
         */
        private long date;


        public BlameInfo(FileRevision fileRevision) {
            this.author = fileRevision.getAuthor();
            this.path = fileRevision.getPath();
            this.revision = fileRevision.getRevision();
            this.comment = fileRevision.getComment();
            this.date = fileRevision.getDate();
        }

        public BlameInfo(String author, Path path, String revision, String comment, long date) {
            this.author = author;
            this.path = path;
            this.revision = revision;
            this.comment = comment;
            this.date = date;
        }

        public String getAuthor() {
            return author;
        }

        public Path getPath() {
            return path;
        }

        public String getRevision() {
            return revision;
        }

        public String getComment() {
            return comment;
        }

        public long getDate() {
            return date;
        }

        public Date getDateValue() {
            return new Date(date);
        }
    }

    public static class BlameChunk {
        private final BlameInfo info;
        private final int start;
        private final int originalStartingLine;
        private int length;

        /**
         * Each chunk starts one line long and grows only through incLength; this constructor wraps
         * the revision in a new BlameInfo.
         */
        public BlameChunk(FileRevision info, int start, int originalStartingLine) {
            this.info = new BlameInfo(info);
            this.length = 1;
            this.start = start;
            this.originalStartingLine = originalStartingLine;
        }

        /**
         * Shares the given info, so several chunks built this way can refer to the same object.
         */
        public BlameChunk(BlameInfo info, int start, int originalStartingLine) {
            this.info = info;
            this.length = 1;
            this.start = start;
            this.originalStartingLine = originalStartingLine;
        }

        public String getRevision() {
            return info.getRevision();
        }

        public BlameInfo getInfo() {
            return info;
        }

        public int getStart() {
            return start;
        }

        public int getOriginalStartingLine() {
            return originalStartingLine;
        }

        public int getLength() {
            return length;
        }

        public void incLength(int inc) {
            length += inc;
        }

        /**
         * A chunk for revision 7 starting at 12 with length 3 prints as "7 12+3".
         */
        public String toString() {
            return getRevision() + " " + start + "+" + length;
        }
    }


    private final List<BlameChunk> mChunks;

    /**
     * Keeps the list passed in, and getChunks returns that same list.
     */
    public Blame(List<BlameChunk> chunks) {
        mChunks = chunks;
    }

    public List<BlameChunk> getChunks() {
        return mChunks;
    }
}
