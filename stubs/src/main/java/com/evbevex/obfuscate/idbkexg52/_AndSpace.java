/*
 * Stand-in for the intersection view of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52: the items found in every one of its input spaces. Not the
 * original library. Searches leapfrog: each input in turn moves to the current candidate or past
 * it, until all of them agree.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class _AndSpace extends _ItemSpace {
    private final List<_ItemSpace> inputs = new ArrayList<_ItemSpace>();

    public _AndSpace add(_ItemSpace space) {
        inputs.add(space);
        return this;
    }

    public void clearInputs() {
        inputs.clear();
    }

    /**
     * With no inputs there is nothing to find.
     */
    public int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException {
        int n = inputs.size();
        if (n == 0) return -1;
        _Cu c = _Cu.alloc(cu);
        _Cu before = _Cu.alloc();
        try {
            if (inputs.get(0).move(c, pl, isFirst, isForwards, false) < 0) return -1;
            int agreed = 1;
            int i = 1 % n;
            while (agreed < n) {
                before.clear().append(c);
                if (inputs.get(i).move(c, pl, true, isForwards, false) < 0) return -1;
                agreed = c.equals(before) ? agreed + 1 : 1;
                i = (i + 1) % n;
            }
            int same = pl;
            while (same < cu.length() && same < c.length() && cu.buf[same] == c.buf[same]) same++;
            cu.clear().append(c);
            return same;
        } finally {
            c.dispose();
            before.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        if (inputs.isEmpty()) return false;
        for (_ItemSpace s : inputs) {
            if (!s.exists(cu)) return false;
        }
        return true;
    }

    public void insert(_Cu cu) throws IOException {
        throw new IOException("ItemSpace not writable");
    }

    public void delete(_Cu cu) throws IOException {
        throw new IOException("ItemSpace not writable");
    }
}
