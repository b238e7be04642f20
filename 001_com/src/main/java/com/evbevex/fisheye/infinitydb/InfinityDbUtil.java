package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;
import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.File;
import java.io.IOException;

public class InfinityDbUtil {

    /**
     * Creates an empty database file unless one is already there.
     */
    public static void createIfNeccessary(File dbfile) throws IOException {
        if (!dbfile.exists()) {
            _kexg52IDB.create(dbfile.getPath(), false).close();
        }
    }

    /**
     * Inserts the item and disposes of it.
     */
    public static void insert(_ItemSpace db, _Cu cu) throws IOException {
        db.insert(cu);
        cu.dispose();
    }

    /**
     * The offset just after the string component at off.
     */
    public static int skipString(_Cu cu, int off) {
        _Cu tmp = _Cu.alloc().append(cu.stringAt(off));
        int len = tmp.length();
        tmp.dispose();
        return off + len;
    }

    /**
     * The revids of the items (entity, id, revid) with id from start to end, both included.
     */
    public static SortedIntSet getRevidsInRange(_ItemSpace db, _EntityClass entity, long start, long end) throws DbException {
        SegmentedIntSet result = new SegmentedIntSet();
        try {
            _Cu cu = _Cu.alloc().append(entity);
            int pl = cu.length();
            cu.append(start);
            while (db.next(cu, pl)) {
                long id = cu.longAt(pl);
                if (id > end) {
                    break;
                }
                if (id >= start) {
                    result.set((int) cu.longAt(cu.skipLong(pl)));
                }
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Adds the revids of the items (entity, pathId, any long, revid) to revids.
     */
    public static void addPathRevIds(_ItemSpace db, _EntityClass entity, SegmentedIntSet revids, int pathId) throws DbException {
        try {
            _Cu cu = _Cu.alloc().append(entity).append(pathId);
            int pl = cu.length();
            while (db.next(cu, pl)) {
                revids.set((int) cu.longAt(cu.skipLong(pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The path ids of the given revisions, from the items (entity, revid, pathId).
     */
    public static SortedIntSet getPaths(_ItemSpace db, _EntityClass entity, SortedIntSet revids) throws DbException {
        SegmentedIntSet result = new SegmentedIntSet();
        try {
            for (int revid = revids.nextSetBit(0); revid >= 0; revid = revids.nextSetBit(revid + 1)) {
                _Cu cu = _Cu.alloc().append(entity).append(revid);
                int pl = cu.length();
                if (db.first(cu, pl)) {
                    result.set((int) cu.longAt(pl));
                }
                cu.dispose();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }
}
