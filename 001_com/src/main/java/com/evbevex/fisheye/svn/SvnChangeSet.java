/*
 * Serves one revision's changeset from the svn cache tables. Key lookups and review ids go through
 * the common revision-info DAO, which is reached through the svn DAO. File revisions load from the
 * svn DAO itself.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;

import java.util.Set;

/**
 * One Subversion revision as a changeset: the file revisions the cache holds for it.
 */
public class SvnChangeSet extends RevidChangeSet {
    private final SvnRevInfoDAO dao;

    public SvnChangeSet(SvnRevInfoDAO dao) {
        this.dao = dao;
    }

    /**
     * The common DAO is asked of the svn DAO on each call and is not stored here.
     */
    protected CommonRevInfoDAO getCommonDAO() {
        return dao.getCommonRevInfoDAO();
    }

    protected RevInfoKey getRevInfoKey(int revid) throws DbException {
        return getCommonDAO().getKey(revid);
    }

    protected FileRevision loadRevision(int revid) throws DbException {
        return dao.loadRevision(revid);
    }

    public Set getReviewIds() throws DbException {
        // revids is the inherited set of this changeset's revision ids, and the reviews of all of
        // them are fetched in one call.
        return getCommonDAO().getReviewsForRevids(revids);
    }
}
