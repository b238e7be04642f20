package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;

/**
 * Gives each string a stable id, counting from 0 in the order the strings are first added. Stored
 * under the table's entity class both ways: (table, A_ID, id, string) and (table, A_STRING,
 * string, id).
 */
public class UniqueStringTable {
    private static final _Attribute A_ID = new _Attribute(1);
    private static final _Attribute A_STRING = new _Attribute(2);

    public interface Visitor {
        /**
         * @return false to stop the visit
         */
        boolean visit(long id, CharSequence str);
    }

    private final InfinityDbHandle dbh;
    private final _EntityClass table;

    public UniqueStringTable(InfinityDbHandle dbh, _EntityClass table) {
        this.dbh = dbh;
        this.table = table;
    }

    /**
     * @return the id of str, or -1 when it was never added
     */
    public long find(String str) throws DbException {
        try {
            return find(dbh.get(), table, str);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    static long find(_ItemSpace db, _EntityClass table, String str) throws IOException {
        _Cu cu = _Cu.alloc().append(table).append(A_STRING).append(str);
        try {
            int pl = cu.length();
            return db.first(cu, pl) ? cu.longAt(pl) : -1;
        } finally {
            cu.dispose();
        }
    }

    /**
     * @return the id of str, adding it first when it is new
     */
    public long add(String str) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            synchronized (db) {
                long id = find(db, table, str);
                if (id != -1) {
                    return id;
                }
                _Cu cu = _Cu.alloc().append(table).append(A_ID);
                int pl = cu.length();
                id = db.last(cu, pl) ? cu.longAt(pl) + 1 : 0;
                cu.setLength(pl);
                db.insert(cu.append(id).append(str));
                cu.clear().append(table).append(A_STRING).append(str).append(id);
                db.insert(cu);
                cu.dispose();
                return id;
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the highest id given so far, -1 when the table is empty
     */
    public long getLastId() throws DbException {
        try {
            _Cu cu = _Cu.alloc().append(table).append(A_ID);
            int pl = cu.length();
            long id = dbh.get().last(cu, pl) ? cu.longAt(pl) : -1;
            cu.dispose();
            return id;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * @return the string with this id, or null when there is none
     */
    public String get(long id) throws DbException {
        try {
            return get(dbh.get(), table, id);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public static String get(_ItemSpace db, _EntityClass table, long id) throws IOException {
        _Cu cu = _Cu.alloc().append(table).append(A_ID).append(id);
        try {
            int pl = cu.length();
            return db.first(cu, pl) ? cu.stringAt(pl) : null;
        } finally {
            cu.dispose();
        }
    }

    /**
     * Visits the strings with ids above afterId, in id order, until the visitor returns false.
     */
    public void visit(Visitor visitor, long afterId) throws DbException {
        try {
            visit(dbh.get(), table, visitor, afterId);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public static void visit(_ItemSpace db, _EntityClass table, Visitor visitor, long afterId) throws IOException {
        _Cu cu = _Cu.alloc().append(table).append(A_ID);
        int pl = cu.length();
        cu.append(afterId).appendInfinity();
        try {
            while (db.next(cu, pl)) {
                int off = cu.skipLong(pl);
                if (!visitor.visit(cu.longAt(pl), cu.stringAt(off))) {
                    break;
                }
            }
        } finally {
            cu.dispose();
        }
    }
}
