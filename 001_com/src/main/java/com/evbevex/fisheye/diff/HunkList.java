package com.evbevex.fisheye.diff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The hunks of a diff in order, with the sizes of both sides, so the unchanged stretches between
 * them can be walked too.
 */
public class HunkList implements Iterable<Hunk> {

    public interface Visitor {
        /**
         * An unchanged stretch: lenx lines at fromStart of the old side, leny at toStart of the
         * new one (they differ only where ignored lines were skipped). skipPrevious is true for
         * the stretch at the start, which has no hunk before it.
         */
        void common(int fromStart, int toStart, int lenx, int leny, boolean skipPrevious) throws IOException;

        void change(Hunk hunk) throws IOException;

        void add(Hunk hunk) throws IOException;

        void delete(Hunk hunk) throws IOException;
    }

    private final List<Hunk> hunks;
    private final int fromSize;
    private final int toSize;

    public HunkList(List<Hunk> hunks, int fromSize, int toSize) {
        this.hunks = new ArrayList<Hunk>(hunks);
        this.fromSize = fromSize;
        this.toSize = toSize;
    }

    public List<Hunk> getHunks() {
        return Collections.unmodifiableList(hunks);
    }

    public int size() {
        return hunks.size();
    }

    public boolean isEmpty() {
        return hunks.isEmpty();
    }

    public int getFromSize() {
        return fromSize;
    }

    public int getToSize() {
        return toSize;
    }

    public Iterator<Hunk> iterator() {
        return getHunks().iterator();
    }

    public void visit(Visitor v) throws IOException {
        int from = 0;
        int to = 0;
        for (Hunk h : hunks) {
            if (h.getFrom() > from || h.getTo() > to) {
                v.common(from, to, h.getFrom() - from, h.getTo() - to, from == 0 && to == 0);
            }
            if (h.isAdd()) {
                v.add(h);
            } else if (h.isDelete()) {
                v.delete(h);
            } else {
                v.change(h);
            }
            from = h.getFrom() + h.getFromCount();
            to = h.getTo() + h.getToCount();
        }
        if (fromSize > from || toSize > to) {
            v.common(from, to, fromSize - from, toSize - to, from == 0 && to == 0);
        }
    }

    public String toString() {
        return hunks.toString();
    }
}
