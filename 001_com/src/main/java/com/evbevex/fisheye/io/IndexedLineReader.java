package com.evbevex.fisheye.io;

import com.evbevex.fisheye.util.Disposable;
import it.unimi.dsi.fastutil.ints.IntArrayList;

/**
 * Text read by line, with the start offset of each line in the whole text kept so lines can be
 * revisited (seekLine) and mapped onto regions of getCharSequence(). Lines end at "\r\n", '\n' or
 * '\r'; lines are indexed as far as they have been read (scanRestOfFile indexes them all).
 */
public abstract class IndexedLineReader implements Disposable {

    private final IntArrayList lineStarts = new IntArrayList();
    private boolean scannedAll = false;
    private int currentLine = 0;

    public abstract CharSequence getCharSequence();

    private boolean indexNextLine() {
        if (scannedAll) {
            return false;
        }
        CharSequence text = getCharSequence();
        int start = lineStarts.isEmpty() ? 0 : lineEndWithTerminator(lineStarts.size() - 1);
        if (start >= text.length()) {
            scannedAll = true;
            return false;
        }
        lineStarts.add(start);
        return true;
    }

    private boolean ensureLine(int line) {
        while (lineStarts.size() <= line) {
            if (!indexNextLine()) {
                return false;
            }
        }
        return true;
    }

    private int lineEndWithTerminator(int line) {
        CharSequence text = getCharSequence();
        int end = getLineEnd(line);
        if (end < text.length() && text.charAt(end) == '\r') {
            end++;
        }
        if (end < text.length() && text.charAt(end) == '\n' && (end == getLineEnd(line) || text.charAt(end - 1) == '\r')) {
            end++;
        }
        return end;
    }

    public void scanRestOfFile() {
        while (indexNextLine()) {
        }
    }

    /**
     * The number of lines indexed so far: all of them after scanRestOfFile.
     */
    public int getTotalLines() {
        return lineStarts.size();
    }

    /**
     * True when the last line ends with a line terminator (also for empty text).
     */
    public boolean isEolTerminated() {
        CharSequence text = getCharSequence();
        if (text.length() == 0) {
            return true;
        }
        char c = text.charAt(text.length() - 1);
        return c == '\n' || c == '\r';
    }

    public int getLineStart(int line) {
        if (!ensureLine(line)) {
            throw new IndexOutOfBoundsException("no line " + line);
        }
        return lineStarts.getInt(line);
    }

    /**
     * The offset just past the last character of the line, before its terminator.
     */
    public int getLineEnd(int line) {
        CharSequence text = getCharSequence();
        int i = getLineStart(line);
        while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
            i++;
        }
        return i;
    }

    /**
     * The line (0 based) without its terminator, or null past the end.
     */
    public String getLine(int line) {
        if (line < 0 || !ensureLine(line)) {
            return null;
        }
        return getCharSequence().subSequence(getLineStart(line), getLineEnd(line)).toString();
    }

    public void seekLine(int line) {
        currentLine = line;
    }

    public int getCurrentLine() {
        return currentLine;
    }

    /**
     * The line at the current position, moving on by one; null at the end.
     */
    public String readLine() {
        String s = getLine(currentLine);
        if (s != null) {
            currentLine++;
        }
        return s;
    }

    public void dispose() {
    }
}
