package com.evbevex.crucible.view;

import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;

import java.util.LinkedList;

/**
 * The rows of a review item's diff, in display order. The comments on each row are looked up
 * through the FRXDO by line number (getToCommentsOnLine, getFromCommentsOnLine).
 */
public class DiffDO {
    private final FRXDO frxDO;

    public DiffDO(FRXDO frxDO) {
        this.frxDO = frxDO;
    }

    public LinkedList mapCommentsToDiff() throws Exception {
        LinkedList<LineDO> lines = new LinkedList<LineDO>();
        DiffPrinter printer = frxDO.getDiffPrinter();
        if (printer != null) {
            for (LinePair pair : printer.getLinePairs()) {
                lines.add(new LineDO(pair));
            }
        }
        return lines;
    }
}
