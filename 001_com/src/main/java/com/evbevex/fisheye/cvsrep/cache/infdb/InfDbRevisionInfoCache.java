/*
 * Keeps CVS revision, directory and file-history data in an InfinityDB database behind
 * MutableRevisionInfoCache, delegating storage to three EAV helpers that open() builds. open()
 * must run before any other call, because it creates the changeset-id string table, the shared
 * string tables and the helpers that later methods dereference. putDirInfo, index,
 * appendToChangeSet, createNewChangeSetID and scanForChangesets finish with touch(), which stores
 * the current time as LAST_MODIFIED in the property store and in a cached field. Changeset ids are
 * made by counting up from 0 over branch, author and date until an unused string is found, and
 * IOExceptions from the helpers are rethrown as DbException.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.cache.CachedChangesetUpdater;
import com.evbevex.fisheye.cvsrep.cache.CvsCSID;
import com.evbevex.fisheye.cvsrep.cache.CvsDirInfo;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.cvsrep.cache.MutableRevisionInfoCache;
import com.evbevex.fisheye.infinitydb.InfDbCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InfDbRevisionInfoCache extends InfDbCache implements MutableRevisionInfoCache {
    private UniqueStringTable mChangesetIdsDB;
    private CommonStringTables commonTables;
    private RevInfoEAV mRevInfoEAV;
    private DirInfoEAV mDirInfoEAV;
    private FileHistEAV mFileHistEAV;
    /**
     * Cached LAST_MODIFIED value, where null means not yet read, so getLastModified loads it on
     * first use. Being volatile, a value written by one thread is visible to other threads without
     * locking.
     */
    private volatile Long lastModified;
    /**
     * Read only in open(), where it is handed to the revision and directory helpers, so it must be
     * set before open() to have any effect on lookups.
     */
    private boolean caseSensitive;

    private final String repositoryName;

    public InfDbRevisionInfoCache(String repositoryName) {
        this.repositoryName = repositoryName;
    }

    public void open() throws IOException {
        super.open();
        mChangesetIdsDB = createStringTable(EAV.CHANGESET_ID_DB);
        commonTables = new CommonStringTables(getDatabase());
        mRevInfoEAV = new RevInfoEAV(repositoryName, getDatabase(), commonTables, caseSensitive);
        mDirInfoEAV = new DirInfoEAV(getDatabase(), commonTables, caseSensitive);
        // The file-history helper is given the revision helper, so mRevInfoEAV has to be built
        // first; reordering these lines would pass it null.
        mFileHistEAV = new FileHistEAV(getDatabase(), commonTables.pathDB, mRevInfoEAV);
    }

    public void touch() throws DbException {
        long ts = System.currentTimeMillis();
        setLastModified(ts);
    }

    FileHistEAV getFileHistEAV() {
        return this.mFileHistEAV;
    }

    /**
     * Returns -1 when the property was never stored. Two threads arriving together may both read
     * the store, which only repeats the same read and caches the same value.
     */
    public long getLastModified() throws DbException {
        Long lm = lastModified;
        if (lm == null) {
            lm = getLongProperty("LAST_MODIFIED", -1);
            lastModified = lm;
        }
        return lm;
    }

    /**
     * The store is written before the field, so a failing write throws and leaves the cached value
     * as it was.
     */
    private void setLastModified(long v) throws DbException {
        setLongValue(EAV.PROP_STORE, "LAST_MODIFIED", v);
        lastModified = v;
    }

    public void putDirInfo(CvsDirInfo d) throws DbException {
        try {
            mDirInfoEAV.update(d);
            touch();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public DirInfo findDirInfo(Path path) throws DbException {
        return mDirInfoEAV.load(path);
    }

    public CvsDirInfo findCvsDirInfo(Path path) throws DbException {
        try {
            return mDirInfoEAV.loadCvsInfo(path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isDir(Path path) throws DbException {
        return mDirInfoEAV.exists(path);
    }

    public Path[] listDirs(Path dir) throws DbException {
        return mRevInfoEAV.listDirs(dir);
    }

    public Path[] listFiles(Path dir) throws DbException {
        return mRevInfoEAV.listFiles(dir);
    }

    public long getLongProperty(String key, long defaultValue) throws DbException {
        return getLongValue(EAV.PROP_STORE, key, defaultValue);
    }

    /**
     * For each history, the revision update runs first and stores each revision's revid back onto
     * the history's revision objects before the same history is passed to the file-history helper.
     * touch() runs once after the whole list and is skipped if an IOException stops the loop
     * partway.
     */
    public void index(List<RcsFileHistoryFactory.Result> histories) throws DbException {
        try {
            for (RcsFileHistoryFactory.Result history : histories) {
                mRevInfoEAV.update(history.getHistory());
                mFileHistEAV.update(history.getHistory());
            }
            touch();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public CvsRevInfo findRevInfo(RevInfoKey key) throws DbException {
        try {
            return mRevInfoEAV.load(key);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public FileHistory findFileHistory(Path path) throws DbException {
        try {
            return mFileHistEAV.load(path, repositoryName);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean isFile(Path path) throws DbException {
        try {
            return mFileHistEAV.exists(path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public CvsRevInfo findRevInfo(int revid) throws DbException {
        try {
            return mRevInfoEAV.load(revid, repositoryName);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Unlike the other mutators, this has no IOException handling of its own because
     * updateChangeset already wraps it; touch() runs once after all revisions are updated.
     */
    public void appendToChangeSet(CvsCSID csid, List<CvsRevInfo> revInfos) throws DbException {
        for (CvsRevInfo ri : revInfos) {
            mRevInfoEAV.updateChangeset(ri, csid);
        }
        touch();
    }

    /**
     * Tries counters 0, 1, 2 and so on with the marker's branch, author and date until the id's
     * string form is missing from the changeset-id table. For example, if counters 0 and 1 are
     * taken, the id with counter 2 is registered and returned, and the marker revision is flagged
     * as a changeset marker.
     */
    public CvsCSID createNewChangeSetID(CvsRevInfo marker) throws DbException {
        try {
            // search for a changeset id that is not in use
            int count = 0;
            CvsCSID id;
            boolean found;
            do {
                id = new CvsCSID(marker.getBranch(), marker.getAuthor(), marker.getDate(), count++);
                found = changesetExists(id);
            }
            while (found);
            mChangesetIdsDB.add(id.toString());
            mRevInfoEAV.setAsChangesetMarker(marker);
            touch();
            return id;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * A find result of -1 is treated as absent; any other value means the id string is already
     * registered.
     */
    private boolean changesetExists(CvsCSID id) throws DbException {
        return mChangesetIdsDB.find(id.toString()) != -1;
    }

    public CvsCSID getChangeSetId(int revid) throws DbException {
        try {
            return mRevInfoEAV.getChangeSet(revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public CvsCSID getChangeSetId(RevInfoKey rk) throws DbException {
        try {
            int revid = mRevInfoEAV.findRevID(rk);
            return mRevInfoEAV.getChangeSet(revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Walks the same counter sequence as createNewChangeSetID and stops at the first unused
     * counter. The ids taken from that sequence run from 0 upward, so with 0 and 1 taken the list
     * holds their two strings, and an empty list means counter 0 is free.
     */
    public List<String> getSimilarChangeSetIds(CvsCSID patternID) throws DbException {
        List<String> result = new LinkedList<String>();
        String branch = patternID.getBranch();
        String author = patternID.getAuthor();
        long date = patternID.getDate();
        int count = 0;
        while (true) {
            CvsCSID id = new CvsCSID(branch, author, date, count++);
            if (!changesetExists(id)) {
                break;
            }
            String idstr = id.toString();
            result.add(idstr);
        }
        return result;
    }

    public IntList getChangeSet(CvsCSID csid) throws DbException {
        // A null id yields an empty, modifiable list instead of an error, sized for one element.
        if (csid == null) {
            return new IntArrayList(1);
        }
        try {
            return mRevInfoEAV.getChangeSetRevids(csid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean changesetContainsPath(CvsCSID csid, Path path) throws DbException {
        try {
            return mRevInfoEAV.changesetContainsPath(csid, path);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }


    public long getCommentId(String comment) throws DbException {
        return commonTables.commentDB.find(comment);
    }

    /**
     * Examines the local repository and updates cached changeset information.
     *
     * @param noLaterThan updates all cached changesets that are older than this date
     * @return true if any changes were found
     * @throws DbException
     */
    public boolean scanForChangesets(long noLaterThan, RepositoryStatus st, Set<String> changesets) throws DbException {
        // Calls processSomeChangesets in batches, committing after each one, until a batch reports
        // no changes. foundChanges collects the result across batches, so the return is true if
        // any batch, not only the last, found something. The loop runs at least once, and touch()
        // is called even when nothing changed.
        CachedChangesetUpdater cupdater = new CachedChangesetUpdater(st, getDatabase(), this);
        boolean foundChanges = false;
        do {
            cupdater.processSomeChangesets(noLaterThan, changesets);
            foundChanges |= cupdater.foundChanges();
            commit();
        }
        while (cupdater.foundChanges());
        touch();
        return foundChanges;
    }

    public InfinityDbHandle getInfDb() {
        return getDatabase();
    }

    public CommonStringTables getCommonStringTables() {
        return commonTables;
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return mRevInfoEAV.getCommonRevInfoDAO();
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /**
     * Must be called before open(), because the helpers copy the flag when they are constructed.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
    }
}
