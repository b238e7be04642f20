/*
 * Builds a flat list of LinePair rows in display order, either by walking a HunkList with a
 * visitor over the two texts or from patch sections of prefixed lines. Both paths end in the
 * list-based addChange, which sets the row layout, and callers read the result through
 * getLinePairs.
 */
package com.evbevex.fisheye.diff.view;

import com.evbevex.crucible.revision.diff.patchDiff.PatchSectionView;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.diff.HunkList;
import com.evbevex.fisheye.io.IndexedLineReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out a diff as rows of line pairs: the changes with contextLines unchanged lines around
 * each (all lines when contextLines is negative). Side by side, the removed and added lines of a
 * change share rows; otherwise the removed lines come first, each on its own row, then the added
 * ones.
 */
public class DiffPrinter {
    private final List<LinePair> linePairs = new ArrayList<LinePair>();
    private final boolean sideBySide;

    public DiffPrinter(final HunkList hunks, final IndexedLineReader lines1, final IndexedLineReader lines2,
                       final int contextLines, boolean sideBySide, boolean softWrap) throws IOException {
        this.sideBySide = sideBySide;
        hunks.visit(new HunkList.Visitor() {
            public void common(int fromStart, int toStart, int lenx, int leny, boolean skipPrevious) {
                // The two sides of a stretch can differ in length where ignored lines were
                // skipped, so the longer side sets the number of rows.
                int len = Math.max(lenx, leny);
                // True when the stretch runs to the end of both texts, so no hunk follows it.
                boolean last = fromStart + lenx >= hunks.getFromSize() && toStart + leny >= hunks.getToSize();
                if (contextLines < 0) {
                    addCommon(lines1, lines2, fromStart, toStart, lenx, leny, 0, len);
                    return;
                }
                // Example with contextLines 3 and a 10-line stretch between hunks: head 3 and tail
                // 3 give rows 0 to 2 and 7 to 9, hiding 4. A leading stretch gets no head and a
                // trailing one no tail, so only the lines next to a change show.
                int head = skipPrevious ? 0 : Math.min(contextLines, len);
                int tail = last ? 0 : Math.min(contextLines, len);
                // When head and tail would meet or overlap, as with 3 plus 3 on a 5-line stretch,
                // all 5 rows are shown once as head rather than partly twice.
                if (head + tail >= len) {
                    head = len;
                    tail = 0;
                }
                addCommon(lines1, lines2, fromStart, toStart, lenx, leny, 0, head);
                addCommon(lines1, lines2, fromStart, toStart, lenx, leny, len - tail, len);
            }

            // Change, add and delete are laid out alike; an add just has no removed lines and a
            // delete no added ones.
            public void change(Hunk hunk) {
                addChange(lines1, lines2, hunk);
            }

            public void add(Hunk hunk) {
                addChange(lines1, lines2, hunk);
            }

            public void delete(Hunk hunk) {
                addChange(lines1, lines2, hunk);
            }
        });
    }

    public DiffPrinter(List<PatchSectionView> sections, boolean sideBySide, boolean softWrap) {
        this.sideBySide = sideBySide;
        for (PatchSectionView view : sections) {
            int from = view.getFromStart();
            int to = view.getToStart();
            List<String> removed = new ArrayList<String>();
            List<String> added = new ArrayList<String>();
            for (String line : view.getLines()) {
                // Each patch line starts with a marker: '-' for removed, '+' for added, and
                // anything else is context shown on both sides.
                char c = line.charAt(0);
                String text = line.substring(1);
                if (c == '-') {
                    removed.add(text);
                } else if (c == '+') {
                    added.add(text);
                } else {
                    // A context line ends the pending change, which is flushed first so its rows
                    // come before the context and both counters move past it.
                    addChange(removed, added, from, to);
                    from += removed.size();
                    to += added.size();
                    removed.clear();
                    added.clear();
                    // The context line takes the next number on each side, then both counters step
                    // past it.
                    linePairs.add(new LinePair(new LinePair.Line(from++, text), new LinePair.Line(to++, text)));
                }
            }
            // Flushes a change that ends the section with no context line after it.
            addChange(removed, added, from, to);
        }
    }

    private void addCommon(IndexedLineReader lines1, IndexedLineReader lines2, int fromStart, int toStart,
                           int lenx, int leny, int start, int end) {
        for (int i = start; i < end; i++) {
            // Past the end of the shorter side, the row gets null on that side.
            linePairs.add(new LinePair(i < lenx ? line(lines1, fromStart + i) : null, i < leny ? line(lines2, toStart + i) : null));
        }
    }

    private void addChange(IndexedLineReader lines1, IndexedLineReader lines2, Hunk hunk) {
        List<String> removed = new ArrayList<String>();
        for (int i = 0; i < hunk.getFromCount(); i++) {
            removed.add(lines1.getLine(hunk.getFrom() + i));
        }
        List<String> added = new ArrayList<String>();
        for (int i = 0; i < hunk.getToCount(); i++) {
            added.add(lines2.getLine(hunk.getTo() + i));
        }
        addChange(removed, added, hunk.getFrom(), hunk.getTo());
    }

    /**
     * Side by side, removed line i and added line i share row i, and the longer list leaves nulls
     * on the other side. Otherwise each removed line gets its own row, followed by each added one.
     */
    private void addChange(List<String> removed, List<String> added, int from, int to) {
        if (sideBySide) {
            for (int i = 0; i < Math.max(removed.size(), added.size()); i++) {
                linePairs.add(new LinePair(i < removed.size() ? new LinePair.Line(from + i, removed.get(i)) : null,
                        i < added.size() ? new LinePair.Line(to + i, added.get(i)) : null));
            }
        } else {
            for (int i = 0; i < removed.size(); i++) {
                linePairs.add(new LinePair(new LinePair.Line(from + i, removed.get(i)), null));
            }
            for (int i = 0; i < added.size(); i++) {
                linePairs.add(new LinePair(null, new LinePair.Line(to + i, added.get(i))));
            }
        }
    }

    private static LinePair.Line line(IndexedLineReader lines, int n) {
        return new LinePair.Line(n, lines.getLine(n));
    }

    public List<LinePair> getLinePairs() {
        return linePairs;
    }

    public boolean isSideBySide() {
        return sideBySide;
    }
}
