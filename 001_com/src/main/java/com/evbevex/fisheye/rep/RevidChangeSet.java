/*
 * Presents a changeset backed by a list of integer revision ids, where the revision of the first
 * id supplies the author, date, comment and id of the whole set. init must run before any getter,
 * because those getters read the revision it loads. Subclasses supply the storage through
 * loadRevision, getRevInfoKey and getCommonDAO. The branch is worked out once from all ids and
 * then cached.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.util.RevidIterator;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class RevidChangeSet extends ChangeSet {

    /**
     * Sets the revision ids of this changeset and loads its first revision.
     *
     * @param revids the revision ids, the first of which is loaded
     * @throws com.evbevex.fisheye.rep.DbException
     */
    public void init(IntList revids) throws DbException {
        // The list is kept as given and read by index later, so it needs at least one id.
        this.revids = revids;
        int firstRevId = revids.getInt(0);
        firstRev = loadRevision(firstRevId);
    }

    protected FileRevision getFirstRevision() {
        return firstRev;
    }

    public String getAuthor() {
        return firstRev.getAuthor();
    }

    public long getDate() {
        return firstRev.getDate();
    }

    public String getComment() {
        return firstRev.getComment();
    }

    public String getId() {
        return firstRev.getRevision();
    }


    /**
     * Each call loads the revision anew through the subclass; nothing is cached per index.
     */
    public FileRevision getRevisionInfo(int i) throws DbException {
        int revid = revids.getInt(i);
        return loadRevision(revid);
    }


    public int getRevisionInfosCount() throws DbException {
        return revids.size();
    }

    public Iterator<RevInfoKey> getRevisionInfoKeys() throws DbException {
        // Adapts the id list to keys by supplying getKey, which forwards each id to the subclass.
        return new RevidIterator(revids) {
            protected RevInfoKey getKey(int revid) throws DbException {
                return RevidChangeSet.this.getRevInfoKey(revid);
            }
        };
    }

    public String getBranch() throws DbException {
        // The flag makes the scan run once; later calls return the cached result, even when it is
        // null.
        if (!branchComputed) {
            branchComputed = true;
            Set<String> branches = new HashSet<String>();

            for (int i = 0; i < revids.size(); i++) {
                int revid = revids.getInt(i);
                String branch = getBranchOf(revid);

                if (branch != null)
                    branches.add(branch);

                // Two distinct branches already make the result null, so the remaining ids need
                // not be read; ids on "b1", none, "b2" stop at the third.
                if (branches.size() > 1)
                    break;
            }

            // A branch is kept only when exactly one distinct non-null branch was seen; ids on
            // "b1", none, "b1" give "b1", and all-null ids give null.
            if (branches.size() == 1)
                this.branch = branches.iterator().next();
        }

        return branch;
    }

    protected String getBranchOf(int revid) throws DbException {
        return getCommonDAO().getBranchOf(revid);
    }

    protected abstract CommonRevInfoDAO getCommonDAO();

    protected abstract RevInfoKey getRevInfoKey(int revid) throws DbException;

    protected abstract FileRevision loadRevision(int revid) throws DbException;

    protected IntList revids;
    private String branch;
    private FileRevision firstRev;
    private boolean branchComputed = false;
}
