package com.evbevex.crucible.view;

import com.evbevex.fisheye.diff.view.LinePair;

/**
 * One row of a review's diff view: the from and to lines shown side by side.
 */
public class LineDO {
    private final LinePair linePair;

    public LineDO(LinePair linePair) {
        this.linePair = linePair;
    }

    public LinePair getLinePair() {
        return linePair;
    }
}
