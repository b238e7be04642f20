/*
 * Stand-in for the subspace view of the embedded ordered item store under
 * com.evbevex.obfuscate.idbkexg52: the items of an item space that start with a prefix, seen with
 * the prefix cut off. Not the original library.
 */
package com.evbevex.obfuscate.idbkexg52;

import java.io.IOException;

public class _ItemSubspace extends _ItemSpace {
    private final _ItemSpace db;
    private final _Cu prefix;

    /**
     * The prefix is copied, so the caller may go on changing its cursor.
     */
    public _ItemSubspace(_ItemSpace db, _Cu prefix) {
        this.db = db;
        this.prefix = _Cu.alloc(prefix);
    }

    private _Cu full(_Cu cu) {
        return _Cu.alloc(prefix).append(cu);
    }

    public int move(_Cu cu, int pl, boolean isFirst, boolean isForwards, boolean isLazy) throws IOException {
        _Cu f = full(cu);
        try {
            // an empty cursor going backwards starts at the end of the subspace
            boolean fromEnd = cu.length() == 0 && !isForwards;
            int r = db.move(f, prefix.length() + pl, isFirst || fromEnd, isForwards, isLazy);
            if (r < 0) return -1;
            cu.clear().append(f, prefix.length());
            return r - prefix.length();
        } finally {
            f.dispose();
        }
    }

    public boolean exists(_Cu cu) throws IOException {
        _Cu f = full(cu);
        try {
            return db.exists(f);
        } finally {
            f.dispose();
        }
    }

    public void insert(_Cu cu) throws IOException {
        _Cu f = full(cu);
        try {
            db.insert(f);
        } finally {
            f.dispose();
        }
    }

    public void delete(_Cu cu) throws IOException {
        _Cu f = full(cu);
        try {
            db.delete(f);
        } finally {
            f.dispose();
        }
    }
}
