/*
 * Keeps two records per scanned directory: the shared directory tree, updated through
 * CommonDirInfoDAO, and a text attribute under the directory's path that lists each RCS file's
 * name and modification time. update writes both, loadCvsInfo parses the text back into a
 * CvsDirInfo, and load and exists answer from the shared tree.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.cache.CvsDirInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbkexg52._Cu;

import java.io.IOException;
import java.util.Map;

/**
 * Stores scanned directories: the common directory tree plus, per directory, the modification
 * times of its RCS files as "name\ttime" lines.
 */
public class DirInfoEAV {
    private final InfinityDbHandle dbh;
    private final CommonDirInfoDAO dirDao;
    private final boolean caseSensitive;

    public DirInfoEAV(InfinityDbHandle dbh, CommonStringTables commonTables, boolean caseSensitive) {
        this.dbh = dbh;
        this.dirDao = new CommonDirInfoDAO(dbh, commonTables, caseSensitive);
        this.caseSensitive = caseSensitive;
    }

    private EavEntityCu eav(Path path) throws DbException {
        // Keyed by the path as getPath(caseSensitive) renders it, so a directory is found only
        // with the case setting it was stored under.
        return new EavEntityCu(dbh.get(), EAV.DIR_INFO, _Cu.alloc().append(path.getPath(caseSensitive)));
    }

    public void update(CvsDirInfo d) throws IOException, DbException {
        // The root has no parent to link into.
        if (!d.getPath().isRoot()) {
            dirDao.addDirToParent(d.getPath());
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> e : d.getModified().entrySet()) {
            // Each listed file is linked into the tree, and its line is written as name, tab and
            // time, for example a,v then a tab then 1000.
            dirDao.addFileToParent(new Path(d.getPath(), e.getKey()));
            sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
        }
        // All lines go into one string under A_KEY.
        eav(d.getPath()).updateString(EAV.A_KEY, sb.toString());
    }

    public DirInfo load(Path path) throws DbException {
        return dirDao.load(path);
    }

    /** Null when the directory was never scanned. */
    public CvsDirInfo loadCvsInfo(Path path) throws IOException, DbException {
        String s = eav(path).getString(EAV.A_KEY, null);
        if (s == null) return null;
        CvsDirInfo d = new CvsDirInfo(path);
        for (String line : s.split("\n")) {
            // Splits at the last tab, so a name holding a tab still parses; lines with no tab, or
            // with the tab first, are skipped.
            int tab = line.lastIndexOf('\t');
            if (tab > 0) d.setModified(line.substring(0, tab), Long.parseLong(line.substring(tab + 1)));
        }
        return d;
    }

    public boolean exists(Path path) throws DbException {
        return dirDao.exists(path);
    }
}
