/*
 * Turns two line readers into diff sequences. Each line is hashed in the LineComparator's
 * normalized form, and the base class drops the lines the comparator ignores. When two hashes
 * match, equalImpl compares the normalized lines themselves.
 */
package com.evbevex.fisheye.diff;

import com.evbevex.fisheye.io.IndexedLineReader;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

/**
 * The lines of two texts as diff sequences, compared by a LineComparator.
 */
public class TextFileDiffSequences extends RemappingDiffSequences {

    private final IndexedLineReader orig;
    private final IndexedLineReader revised;
    private final LineComparator comparator;

    public TextFileDiffSequences(IndexedLineReader orig, IndexedLineReader revised, LineComparator comparator) {
        // False because normalized strings can share a hash code, so every hash match is confirmed
        // through equalImpl.
        super(false);
        this.orig = orig;
        this.revised = revised;
        this.comparator = comparator;
        // Both readers are scanned before setup, which reads every line for hashing and for the
        // ignore checks.
        orig.scanRestOfFile();
        revised.scanRestOfFile();
        setup(hashes(orig), hashes(revised));
    }

    private IntList hashes(IndexedLineReader lines) {
        IntList hashes = new IntArrayList(lines.getTotalLines());
        for (int i = 0; i < lines.getTotalLines(); i++) {
            hashes.add(comparator.hash(lines.getLine(i)));
        }
        return hashes;
    }

    protected boolean equalImpl(int aOriginalIndex, int aRevisionIndex) {
        return comparator.equal(orig.getLine(aOriginalIndex), revised.getLine(aRevisionIndex));
    }

    protected boolean ignoreOriginalLine(int i) {
        return comparator.isIgnored(orig.getLine(i));
    }

    protected boolean ignoreRevisedLine(int i) {
        return comparator.isIgnored(revised.getLine(i));
    }
}
