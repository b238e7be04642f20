package com.evbevex.fisheye.web;

import com.evbevex.fisheye.diff.view.DiffPrinter;

import java.io.IOException;

/**
 * A diff of two texts, ready to show with a number of context lines around each change.
 */
public abstract class DiffExplorer {
    protected int contextLines = 3;

    public void setContextLines(int contextLines) {
        this.contextLines = contextLines;
    }

    public int getContextLines() {
        return contextLines;
    }

    public abstract DiffPrinter getPrinter() throws IOException;
}
