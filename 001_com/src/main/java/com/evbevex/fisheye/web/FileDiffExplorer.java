/*
 * Holds the inputs for one file diff and builds the printer that renders it. Every field is fixed
 * at construction except contextLines, which is inherited and settable. getPrinter() creates a new
 * DiffPrinter on each call from the hunks, both line readers and the current context-line count.
 * So setContextLines must come before getPrinter to take effect.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.io.IndexedLineReader;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.io.IOException;

/**
 * The diff of two revisions of a file: both texts, the hunks between them and the syntax
 * definition used to colour them.
 */
public class FileDiffExplorer extends DiffExplorer {
    private final IndexedLineReader lines1;
    private final IndexedLineReader lines2;
    private final HunkList hunks;
    private final String r1;
    private final String r2;
    private final SyntaxDefinition syntax;
    private final boolean sideBySide;
    private final boolean softWrap;

    public FileDiffExplorer(IndexedLineReader lines1, IndexedLineReader lines2, HunkList hunks, String r1, String r2,
                            SyntaxDefinition syntax, boolean sideBySide, boolean softWrap) {
        this.lines1 = lines1;
        this.lines2 = lines2;
        this.hunks = hunks;
        this.r1 = r1;
        this.r2 = r2;
        this.syntax = syntax;
        this.sideBySide = sideBySide;
        this.softWrap = softWrap;
    }

    public HunkList getHunks() {
        return hunks;
    }

    public String getR1() {
        return r1;
    }

    public String getR2() {
        return r2;
    }

    public SyntaxDefinition getSyntax() {
        return syntax;
    }

    public boolean isSideBySide() {
        return sideBySide;
    }

    /**
     * Each call builds a fresh printer with the contextLines value at that moment.
     */
    public DiffPrinter getPrinter() throws IOException {
        return new DiffPrinter(hunks, lines1, lines2, contextLines, sideBySide, softWrap);
    }
}
