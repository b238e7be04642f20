/*
 * Stores and reads the bucket graph for one repository in the item space; every key begins with
 * (E_BUCKETS, repname, attribute). Counts accumulate: addData reads the item under a key prefix
 * and writes it back with summed values. Children, extensions and blame-done markers are bare
 * inserted keys, read back by prefix scans. Properties hold strings for the time zone, the version
 * and the lowest blame-done revision. Each method allocates its _Cu and disposes of it in a
 * finally block.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The bucket graph's items in the store, all under (E_BUCKETS, repname):
 * (A_DATA, dir, branch, extension, author, bucket, linecount, revcount), (A_CHILD, dir, name),
 * (A_EXTN, dir, extension), (A_PROP, name, value) and (A_BLAME_DONE, revid).
 */
class InfinityDBConnector {
    /**
     * Root entity class of every bucket item; deleteAllData removes a repository's whole subtree
     * beneath it.
     */
    private static final _EntityClass E_BUCKETS = new _EntityClass(60);
    private static final _Attribute A_DATA = new _Attribute(1);
    private static final _Attribute A_CHILD = new _Attribute(2);
    private static final _Attribute A_EXTN = new _Attribute(3);
    private static final _Attribute A_PROP = new _Attribute(4);
    private static final _Attribute A_BLAME_DONE = new _Attribute(5);

    /**
     * Saved as the "version" property; isAtCurrentVersion compares stored data against it.
     */
    private static final int CURRENT_VERSION = 1;

    private final InfinityDbHandle dbh;
    private final String repname;
    /**
     * Chooses which form of a directory's path goes into every key.
     */
    private final boolean caseSensitive;

    /**
     * One decoded data item under a directory and branch, with fields read in key order.
     */
    static class Row {
        String extension;
        String author;
        int bucket;
        int linecount;
        int revcount;
    }

    InfinityDBConnector(InfinityDbHandle dbh, String repname, boolean caseSensitive, CommonStringTables commonStringTables) {
        this.dbh = dbh;
        this.repname = repname;
        this.caseSensitive = caseSensitive;
    }

    /**
     * Each key starts with the repository name, so one repository's items stay apart from
     * another's.
     */
    private _Cu key(_Attribute a) {
        return _Cu.alloc().append(E_BUCKETS).append(repname).append(a);
    }

    private String dirKey(Path dir) {
        return dir.getPath(caseSensitive);
    }

    /**
     * Encoded length of a string as a _Cu component, used to step past the extension and the
     * author when decoding a row.
     */
    private static int stringLength(String s) {
        _Cu cu = _Cu.alloc().append(s);
        int len = cu.length();
        cu.dispose();
        return len;
    }

    void commitDB() throws DbException {
        try {
            dbh.commit();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    void addData(Path dir, String branch, String extension, String author, int bucket, int linecount, int revcount) throws DbException {
        // The key ends at the bucket; the two counts follow it as the value.
        _Cu cu = key(A_DATA).append(dirKey(dir)).append(branch).append(extension).append(author).append(bucket);
        try {
            _ItemSpace db = dbh.get();
            // Holding the item space's lock makes the read and the rewrite one step with respect
            // to other addData calls on the same space.
            synchronized (db) {
                // pl marks the end of the key; first looks for an existing item with this key and,
                // if found, leaves it in cu.
                int pl = cu.length();
                if (db.first(cu, pl)) {
                    // The stored counts are added to the new ones, so stored (10, 2) plus a call
                    // with (5, 1) becomes (15, 3); skipLong moves past the stored linecount to
                    // reach revcount.
                    linecount += (int) cu.longAt(pl);
                    revcount += (int) cu.longAt(cu.skipLong(pl));
                }
                // Cutting back to the key drops the old counts before the summed ones are
                // appended.
                cu.setLength(pl);
                db.update(cu.append(linecount).append(revcount), pl);
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    List<Row> getData(Path dir, String branch) throws DbException {
        List<Row> rows = new ArrayList<Row>();
        // The prefix is directory and branch, so next walks every extension, author and bucket
        // under it.
        _Cu cu = key(A_DATA).append(dirKey(dir)).append(branch);
        try {
            int pl = cu.length();
            _ItemSpace db = dbh.get();
            while (db.next(cu, pl)) {
                Row row = new Row();
                // Decoding follows addData's key order: extension, author, bucket, then linecount
                // and revcount.
                int off = pl;
                row.extension = cu.stringAt(off);
                off += stringLength(row.extension);
                row.author = cu.stringAt(off);
                off += stringLength(row.author);
                row.bucket = (int) cu.longAt(off);
                off = cu.skipLong(off);
                row.linecount = (int) cu.longAt(off);
                off = cu.skipLong(off);
                row.revcount = (int) cu.longAt(off);
                rows.add(row);
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        return rows;
    }

    void addChild(Path dir, String name) throws DbException {
        // Children and extensions are keys with no value; insert stores them and getStrings lists
        // their last component.
        insert(key(A_CHILD).append(dirKey(dir)).append(name));
    }

    List<String> getChildren(Path dir) throws DbException {
        return getStrings(key(A_CHILD).append(dirKey(dir)));
    }

    void addExtn(Path dir, String extension) throws DbException {
        insert(key(A_EXTN).append(dirKey(dir)).append(extension));
    }

    List<String> getAvailableExtns(Path dir) throws DbException {
        return getStrings(key(A_EXTN).append(dirKey(dir)));
    }

    private void insert(_Cu cu) throws DbException {
        try {
            dbh.get().insert(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * Returns the single string component after the prefix of each item found under it, in the
     * order next visits them.
     */
    private List<String> getStrings(_Cu cu) throws DbException {
        List<String> result = new ArrayList<String>();
        try {
            int pl = cu.length();
            _ItemSpace db = dbh.get();
            while (db.next(cu, pl)) {
                result.add(cu.stringAt(pl));
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
        return result;
    }

    /**
     * Removes everything stored for this repository at once: data, tree, extensions, properties
     * and blame markers.
     */
    void deleteAllData() throws DbException {
        _Cu cu = _Cu.alloc().append(E_BUCKETS).append(repname);
        try {
            dbh.get().deleteSubspace(cu, cu.length());
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    private void saveProperty(String name, String value) throws DbException {
        _Cu cu = key(A_PROP).append(name);
        try {
            int pl = cu.length();
            // The value is appended after the name and written against prefix length pl;
            // loadProperty reads back the first item under that prefix.
            dbh.get().update(cu.append(value), pl);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    private String loadProperty(String name) throws DbException {
        _Cu cu = key(A_PROP).append(name);
        try {
            int pl = cu.length();
            // Null when no item has this name; loadTimeZone and loadMinAuthorBlameDone turn that
            // into their defaults.
            return dbh.get().first(cu, pl) ? cu.stringAt(pl) : null;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    void saveTimeZone(TimeZone timeZone) throws DbException {
        saveProperty("timezone", timeZone.getID());
    }

    /**
     * Before the first scan saved a zone, the JVM's own.
     */
    String loadTimeZone() throws DbException {
        String id = loadProperty("timezone");
        return id != null ? id : TimeZone.getDefault().getID();
    }

    void setVersionToCurrent() throws DbException {
        saveProperty("version", Integer.toString(CURRENT_VERSION));
    }

    boolean isAtCurrentVersion() throws DbException {
        // False both when no version was saved and when a different one was.
        return Integer.toString(CURRENT_VERSION).equals(loadProperty("version"));
    }

    /**
     * Blame-done markers are bare keys per revision id, so this tests for that one key.
     */
    boolean isAuthorBlameDone(int revid) throws DbException {
        _Cu cu = key(A_BLAME_DONE).append(revid);
        try {
            return dbh.get().exists(cu);
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    void setAuthorBlameDone(int revid) throws DbException {
        insert(key(A_BLAME_DONE).append(revid));
    }

    void saveMinAuthorBlameDone(int revid) throws DbException {
        saveProperty("minAuthorBlameDone", Integer.toString(revid));
    }

    /**
     * -1 when none was saved.
     */
    int loadMinAuthorBlameDone() throws DbException {
        String val = loadProperty("minAuthorBlameDone");
        return val != null ? Integer.parseInt(val) : -1;
    }
}
