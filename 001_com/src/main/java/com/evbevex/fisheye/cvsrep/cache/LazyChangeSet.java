/*
 * Represents a changeset by its CvsCSID and a list of integer revision ids, and fetches the
 * revisions themselves from the RevisionInfoCache only when asked. Date, comment and author are
 * copied once, at construction, from the first revision id; with an empty list they stay 0, null
 * and null.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.RevidIterator;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.Iterator;
import java.util.Set;

/**
 * datastructure used for storing information related to changesets
 */
public class LazyChangeSet extends ChangeSet {

    private final IntList revids;

    private final RevisionInfoCache mDB;
    private final CvsCSID mId;
    private long date = 0;
    private String comment = null;
    private String author = null;

    public LazyChangeSet(CvsCSID newId, IntList revids, RevisionInfoCache db) throws DbException {
        this.revids = revids;
        mId = newId;
        mDB = db;
        // Only the first revid is read here, so the changeset's date, comment and author are those
        // of its first revision.
        if (revids.size() > 0) {
            final int revid = revids.getInt(0);
            FileRevision first = mDB.findRevInfo(revid);
            init(first);
        }

    }

    public CvsCSID getCvsId() {
        return mId;
    }

    public int getRevisionInfosCount() {
        return revids.size();
    }

    public Iterator<RevInfoKey> getRevisionInfoKeys() throws DbException {
        // Each revid is turned into its key through the DAO as the iterator is consumed, not ahead
        // of time.
        return new RevidIterator(revids) {
            protected RevInfoKey getKey(int revid) throws DbException {
                return mDB.getCommonRevInfoDAO().getKey(revid);
            }
        };
    }

    /**
     * Each call looks the revision up in the cache again; nothing is kept here, and an index
     * outside the list throws.
     */
    public FileRevision getRevisionInfo(int i) throws DbException {
        int revid = revids.getInt(i);
        return mDB.findRevInfo(revid);
    }

    protected void init(FileRevision info) {
        this.date = info.getDate();
        this.comment = info.getComment();
        this.author = info.getAuthor();
    }

    public Set getReviewIds() throws DbException {
        // The review ids for all the revids are fetched in one call.
        return mDB.getCommonRevInfoDAO().getReviewsForRevids(revids);
    }

    public String getComment() {
        return this.comment;
    }

    public long getDate() {
        return this.date;
    }

    public String getAuthor() {
        return this.author;
    }

    /**
     * A null id gives an empty branch and an empty id, while toString returns "-".
     */
    public String getBranch() {
        return mId == null ? "" : mId.getBranch();
    }

    public String getId() {
        return mId == null ? "" : mId.toString();
    }

    public String toString() {
        return mId == null ? "-" : mId.toString();
    }

}
