package com.evbevex.fisheye.diff.view;

/**
 * One row of a diff view: a line of the old text and/or a line of the new one. A row has no
 * from line where lines were added and no to line where they were removed.
 */
public class LinePair {

    /**
     * A line of one side, numbered from 0.
     */
    public static class Line {
        private final int lineNumber;
        private final String text;

        public Line(int lineNumber, String text) {
            this.lineNumber = lineNumber;
            this.text = text;
        }

        public int getLineNumber() {
            return lineNumber;
        }

        public String toString() {
            return text;
        }
    }

    private final Line from;
    private final Line to;

    public LinePair(Line from, Line to) {
        this.from = from;
        this.to = to;
    }

    public Line getFrom() {
        return from;
    }

    public Line getTo() {
        return to;
    }
}
