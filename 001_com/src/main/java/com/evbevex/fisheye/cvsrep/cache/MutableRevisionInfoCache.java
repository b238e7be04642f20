package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.util.List;
import java.util.Set;

/**
 * Write side of the revision-info cache. The updater makes one per scan and calls commit in a
 * finally block.
 */
public interface MutableRevisionInfoCache extends RevisionInfoCache {
    /**
     * Indexes the given rcs file history results.
     */
    public void index(List<RcsFileHistoryFactory.Result> revinfoAr) throws DbException;

    /**
     * Stores the directory information for one directory in the cache.
     */
    public void putDirInfo(CvsDirInfo dirInfo) throws DbException;

    /**
     * commit updates to db
     *
     * @throws DbException
     */
    public void commit() throws DbException;

    /**
     * Adds revinfos to a changeset
     *
     * @param id    cvs id
     * @param revs  list of revinfos
     * @throws DbException
     */
    public void appendToChangeSet(CvsCSID id, List<CvsRevInfo> revs) throws DbException;

    /**
     * creates a new change set id based on the parameters in the revinfo
     *
     * @throws DbException
     */
    public CvsCSID createNewChangeSetID(CvsRevInfo revInfo) throws DbException;

    /**
     * Scans for changesets.
     *
     * @param afteretime cutoff time for the scan
     * @param status repository status, for UI feedback and stop support
     * @param changesets changesets touched by this update will be added to this one.
     */
    boolean scanForChangesets(long afteretime, RepositoryStatus status, Set<String> changesets) throws DbException;
}
