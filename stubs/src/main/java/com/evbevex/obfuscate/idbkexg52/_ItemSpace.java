/*
 * Stand-in for the item space of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52: an ordered set of items (_Cu). Not the original library.
 *
 * Subclasses give move/insert/delete; the other operations are built on them. In every search the
 * first pl chars of the cursor are kept (the prefix) and only items starting with them are found.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;

public abstract class _ItemSpace {
    static final int MAX_ITEM_LENGTH = 1665;

    /**
     * Moves cu to the nearest item that starts with the first pl chars of cu: forwards or
     * backwards, including cu itself when isFirst is true. A backward search from a cursor that
     * holds only the prefix (with isFirst, or an empty one) starts at the last item under it. Returns -1 when there
     * is none (cu unchanged), otherwise the offset from which cu was rewritten. isLazy asks no more
     * than that; this stand-in always finds the exact item.
     */
    public abstract int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException;

    public abstract void insert(_Cu cu) throws IOException;

    public abstract void delete(_Cu cu) throws IOException;

    public boolean exists(_Cu cu) throws IOException {
        _Cu c = _Cu.alloc(cu);
        try {
            return move(c, 0, true, true, false) >= 0 && c.equals(cu);
        } finally {
            c.dispose();
        }
    }

    public boolean first(_Cu cu, int pl) throws IOException {
        cu.setLength(pl);
        return move(cu, pl, true, true, false) >= 0;
    }

    public boolean last(_Cu cu, int pl) throws IOException {
        cu.setLength(pl);
        return move(cu, pl, true, false, false) >= 0;
    }

    public boolean next(_Cu cu, int pl) throws IOException {
        return move(cu, pl, false, true, false) >= 0;
    }

    public boolean next(_Cu cu) throws IOException {
        return next(cu, 0);
    }

    public boolean prev(_Cu cu, int pl) throws IOException {
        return move(cu, pl, false, false, false) >= 0;
    }

    public boolean prev(_Cu cu) throws IOException {
        return prev(cu, 0);
    }

    /**
     * Replaces every item that starts with the first pl chars of cu by cu itself.
     */
    public void update(_Cu cu, int pl) throws IOException {
        deleteSubspace(cu, pl);
        insert(cu);
    }

    /**
     * Deletes every item that starts with the first pl chars of cu.
     */
    public void deleteSubspace(_Cu cu, int pl) throws IOException {
        _Cu c = _Cu.alloc();
        try {
            c.append(cu);
            c.setLength(pl);
            while (first(c, pl)) {
                delete(c);
            }
        } finally {
            c.dispose();
        }
    }

    public boolean isEmpty() throws IOException {
        _Cu c = _Cu.alloc();
        try {
            return !first(c, 0);
        } finally {
            c.dispose();
        }
    }

    /**
     * Bounds on how far apart two items lie; with no better knowledge, any distance is possible.
     */
    public long getMaxDiff(_Cu cu1, _Cu cu2) throws IOException {
        return Long.MAX_VALUE;
    }

    public long getMinDiff(_Cu cu1, _Cu cu2) throws IOException {
        return 0;
    }

    public int getMaxItemLength() {
        return MAX_ITEM_LENGTH;
    }
}
