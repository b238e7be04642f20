/*
 * Declares the read operations of the CVS revision-info cache: browsing the directory tree,
 * finding revision infos by key or revid, rebuilding file histories, mapping revisions to
 * changeset ids and back, and reaching the underlying database and string tables.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

/**
 * Read side of the CVS revision-info cache.
 */
public interface RevisionInfoCache {
    Path[] listFiles(Path dir) throws DbException;

    Path[] listDirs(Path dir) throws DbException;

    boolean isFile(Path path) throws DbException;

    boolean isDir(Path path) throws DbException;

    CvsRevInfo findRevInfo(RevInfoKey key) throws DbException;

    CvsRevInfo findRevInfo(int revid) throws DbException;

    FileHistory findFileHistory(Path path) throws DbException;

    CvsCSID getChangeSetId(RevInfoKey rk) throws DbException;

    /**
     * Gives the revids of one changeset's revisions.
     */
    IntList getChangeSet(CvsCSID csid) throws DbException;

    List<String> getSimilarChangeSetIds(CvsCSID id) throws DbException;

    long getLastModified() throws DbException;

    void touch() throws DbException;

    InfinityDbHandle getInfDb();

    CommonStringTables getCommonStringTables();

    CommonRevInfoDAO getCommonRevInfoDAO();

    boolean isCaseSensitive();
}
