/*
 * Reads and writes the directory tree kept in the item space. Each path is mapped to a long id
 * through the path string table, and each directory id is an entity whose attributes list child
 * directory ids, child file ids and a subtree date range. When case is ignored, keys use the
 * case-mode form of the path, and directories also record the original spelling so listings can
 * show it. The add methods link a child to its parent, and the list methods turn those stored ids
 * back into paths.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;
import java.util.TreeSet;

public class CommonDirInfoDAO {
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;

    private final boolean caseSensitive;

    public CommonDirInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean caseSensitive) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }

    public CommonDirInfo load(Path key) throws DbException {
        if (key == null) {
            return null;
        }
        try {
            // The path is taken in the form set by the case mode, so keys for one directory match
            // whenever that form does.
            String path = key.getPath(caseSensitive);
            long dirid = stringTables.pathDB.add(path);
            EavEntityCu eav = makeEav(dirid);
            // A directory with no stored attributes is reported as absent rather than as an empty
            // entry.
            if (!eav.exists()) {
                return null;
            }
            CommonDirInfo di = new CommonDirInfo();
            di.setPath(key);
            // The range already on the new info object is passed along with the attribute being
            // read.
            di.setSubTreeDateRange(eav.getMinMaxLongRange(CommonSchema.DirInfo.A_SUBTREE_DATERANGE, di.getSubTreeDateRange()));
            return di;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public Collection<Path> listDirs(Path dir) throws DbException {
        if (caseSensitive) {
            // In case-insensitive mode the preserved-spelling ids are listed, so names come back
            // as they were added.
            return listChildren(dir, CommonSchema.DirInfo.A_CHILD_DIRS, stringTables.pathDB);
        } else {
            return listChildren(dir, CommonSchema.DirInfo.A_CHILDPRESERVED_ID, stringTables.pathDB);
        }
    }

    public Collection<Path> listFiles(Path dir) throws DbException {
        return listChildren(dir, CommonSchema.DirInfo.A_CHILD_FILES, stringTables.pathDB);
    }

    private Collection<Path> listChildren(Path dir, _Attribute attr, UniqueStringTable table) throws DbException {
        try {
            String path = dir.getPath(caseSensitive);
            long dirid = stringTables.pathDB.find(path);
            EavEntityCu eav = makeEav(dirid);
            LongList ids = eav.getLongs(attr);
            // A TreeSet returns the paths sorted and collapses any repeats.
            TreeSet<Path> result = new TreeSet<Path>();
            for (int i = 0; i < ids.size(); i++) {
                long strid = ids.getLong(i);
                String str = table.get(strid);
                result.add(new Path(str));
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    private EavEntityCu makeEav(long dirid) throws DbException {
        _ItemSpace db = dbh.get();
        return new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, dirid);
    }

    public void addDirToParent(Path dir) throws IOException, DbException {
        if (dir.isRoot()) {
            // The root has no parent, so there is nothing to link.
            return; // no parent for the root node
        }
        String childDir = dir.getPath(caseSensitive);
        String parent = dir.getParent().getPath(caseSensitive);

        long childDirid = stringTables.pathDB.add(childDir);
        long parentid = stringTables.pathDB.add(parent);
        EavEntityCu parentEav = makeEav(parentid);
        parentEav.addLong(CommonSchema.DirInfo.A_CHILD_DIRS, childDirid);
        // The original spelling is stored beside the case-mode id so that listDirs can return it.
        if (!caseSensitive) {
            long preservedId = stringTables.pathDB.add(dir.getPath());
            parentEav.addLong(CommonSchema.DirInfo.A_CHILDPRESERVED_ID, preservedId);
        }
    }

    public void addFileToParent(Path file) throws IOException, DbException {
        long childFileid;
        long parentid;
        if (caseSensitive) {
            childFileid = stringTables.pathDB.add(file.getPath());
            parentid = stringTables.pathDB.add(file.getParent().getPath());
        } else {
            // Lower-casing with Locale.US keeps the result independent of the default locale; a
            // Turkish default would otherwise turn "I" into a dotless i.
            childFileid = stringTables.pathDB.add(file.getPath().toLowerCase(Locale.US));
            parentid = stringTables.pathDB.add(file.getParent().getPath().toLowerCase(Locale.US));
        }
        EavEntityCu parentEav = makeEav(parentid);
        parentEav.addLong(CommonSchema.DirInfo.A_CHILD_FILES, childFileid);
    }

    public boolean exists(Path key) throws DbException {
        try {
            // Looked up in the same case-mode form that load and addDirToParent use.
            long pathID = stringTables.pathDB.find(key.getPath(caseSensitive));
            _ItemSpace db = dbh.get();
            EavEntityCu ecu = new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, pathID);
            return ecu.exists();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
