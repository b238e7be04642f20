/*
 * Tracks which author owns each line of a file as a list of spans ordered by start line. addBlame
 * and removeBlame insert or delete lines, shift the spans after the edit and add per-author line
 * deltas to the SumMap they are given. Both end with checkConsistent, which throws unless the
 * spans run contiguously from line zero. getCopy gives an independent instance for editing.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.util.SumMap;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Author blame lines for a file, kept as consecutive spans of lines each attributed to an author.
 * Blame can be updated as lines are added and removed.
 */
class AuthorBlameLines {

    /**
     * Invariant: the first span starts at 0 and each later span starts where the previous one
     * ends, so the end of the last span is the line count that size returns.
     */
    private LinkedList<BlameSpan> blame = new LinkedList<>();

    private AuthorBlameLines(LinkedList<BlameSpan> copiedBlame) {
        this.blame = copiedBlame;
    }

    public AuthorBlameLines() {
    }

    /**
     * Zero lines leaves the list empty, so size stays 0.
     */
    public void init(String name, int lines) {
        if (lines != 0) {
            blame.add(new BlameSpan(0, lines, name));
        }
    }

    /**
     * Spans are copied one by one because shiftIndex mutates them in place; sharing them would let
     * edits on the copy move the original's lines.
     */
    public AuthorBlameLines getCopy() {
        LinkedList<BlameSpan> copiedBlame = new LinkedList<>();
        for (BlameSpan aBlame : blame) {
            copiedBlame.add(aBlame.getCopy());
        }
        return new AuthorBlameLines(copiedBlame);
    }

    public int size() {
        if (blame.size() == 0) return 0;
        return blame.getLast().length + blame.getLast().start;
    }

    public void removeBlame(final int start, final int length, SumMap<String> authorDiff) throws AuthorBlameException {
        if (length > 0) { // special case: "removing" zero lines. may actually be starting at line zero, but that is ok.
            if (start + length > size() || start < 0) {
                throw new AuthorBlameException(
                        "Error removing lines of blame: trying to remove " + length + " lines starting at line " + start +
                        " but file is only " + size() + " lines long");
            }
            if (start < 0) {
                throw new AuthorBlameException("Error removing lines of blame: start index " + start + " is invalid");
            }
            int removed = 0;
            ListIterator<BlameSpan> i = blame.listIterator();
            while (i.hasNext()) {
                BlameSpan span = i.next();
                // Every span is first moved left by the lines removed so far, while start stays in
                // the original numbering. Example: removing 4 lines at 3 from [0-5 A][5-10 B] cuts
                // 2 lines from A, then shifts B to 3-8 and cuts 2 more, giving [0-3 A][3-6 B].
                span.shiftIndex(-removed);
                if (removed < length && start < span.end) {
                    // Stepping back before remove drops the span just returned. add then puts any
                    // remainder in the same place, and the next call to next moves on to the
                    // following span.
                    i.previous();
                    i.remove();
                    int lengthLeft = length - removed;
                    int removeLength = Math.min(span.end, start + lengthLeft) - Math.max(start, span.start);
                    if (span.length - removeLength > 0) {
                        i.add(new BlameSpan(span.start, span.length - removeLength, span.name));
                    }
                    removed += removeLength;
                    authorDiff.addValue(span.name, -removeLength);
                }
            }
        }
        checkConsistent();

    }

    private static class BlameSpan implements Comparable<BlameSpan> {
        private int start;
        private int end;
        private final int length;
        private final String name;

        BlameSpan(int start, int length, String name) {
            this.start = start;
            this.length = length;
            this.name = name;
            this.end = start + length;

        }

        public void shiftIndex(int offset) {
            start += offset;
            end = start + length;
        }

        public String toString() {
            return start + "-" + end + ":" + name;
        }

        public int compareTo(BlameSpan span) {
            return start - span.start;
        }

        public static final Comparator<BlameSpan> COMP = new Comparator<BlameSpan>() {
            public int compare(BlameSpan span, BlameSpan span1) {
                return span.start - span1.start;
            }
        };

        public BlameSpan getCopy() {
            return new BlameSpan(start, length, name);
        }
    }


    /**
     * start may equal size, which appends; the added lines are credited to author as a positive
     * delta.
     */
    public void addBlame(String author, final int start, final int length, SumMap<String> authorDiff) throws AuthorBlameException {
        if (length > 0) {
            if (start > size()) {
                throw new AuthorBlameException(
                        "Error adding lines of blame: trying to add starting at line " +
                        start + " but the file is only " + size() + " lines");
            }
            if (start < 0) {
                throw new AuthorBlameException("Error adding lines of blame: invalid start line " + start);
            }
            boolean alreadyAdded = false;
            // Fast path for empty blame or an append at the end; the new span is not merged with a
            // last span by the same author.
            if (blame.size() == 0 || blame.getLast().start + blame.getLast().length == start) {
                blame.add(new BlameSpan(start, length, author));
            } else {
                ListIterator<BlameSpan> i = blame.listIterator();
                while (i.hasNext()) {
                    BlameSpan span = i.next();
                    if (alreadyAdded) {
                        span.shiftIndex(length);
                    } else {
                        if (start >= span.start && start < span.end) {
                            i.previous();
                            // Same author: the containing span just grows, and the loop then
                            // shifts every later span.
                            if (author.equals(span.name) && start >= span.start && start < span.end) {
                                i.remove();
                                i.add(new BlameSpan(span.start, span.length + length, author));
                            } else {
                                // Insert at a span's first line: the new span goes before it and
                                // the old span moves down. next then steps past the old span so it
                                // is not shifted twice.
                                if (span.start == start) {
                                    i.add(new BlameSpan(start, length, author));
                                    span.shiftIndex(length);
                                    i.next();
                                } else {
                                    // An insert inside a span splits it in three; for example,
                                    // adding 3 lines for B at 4 into [0-10 A] gives [0-4 A][4-7
                                    // B][7-13 A].
                                    i.remove();
                                    i.add(new BlameSpan(span.start, start - span.start, span.name));
                                    i.add(new BlameSpan(start, length, author));
                                    i.add(new BlameSpan(start + length, span.length + span.start - start, span.name));
                                }

                            }
                            alreadyAdded = true;
                        }
                    }
                }
            }
            authorDiff.addValue(author, length);
        }
        checkConsistent();
    }

    /**
     * Throws at the first span whose start differs from the summed lengths before it, with the
     * whole list in the message.
     */
    private void checkConsistent() throws AuthorBlameException {
        int total = 0;
        for (BlameSpan span : blame) {
            if (span.start != total) {
                throw new AuthorBlameException("Error in author blame: " + blame);
            }
            total += span.length;
        }

    }

    public String toString() {
        return blame.toString();
    }

}
