package com.evbevex.fisheye.util;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RevInfoKey;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a list of revision ids, looking each key up as it is reached. A lookup failure surfaces as
 * a RuntimeException, since Iterator allows no checked ones.
 */
public abstract class RevidIterator implements Iterator<RevInfoKey> {

    private final IntList revids;
    private int next = 0;

    public RevidIterator(IntList revids) {
        this.revids = revids;
    }

    protected abstract RevInfoKey getKey(int revid) throws DbException;

    public boolean hasNext() {
        return next < revids.size();
    }

    public RevInfoKey next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        try {
            return getKey(revids.getInt(next++));
        } catch (DbException e) {
            throw new RuntimeException(e);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
