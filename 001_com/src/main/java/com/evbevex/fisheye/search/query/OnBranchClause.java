/*
 * Matches revisions by branch: either any revision seen on the branch, or, with one of three
 * flags, only revisions made on it that were modified, added or deleted. QueryBuilder receives the
 * clause through visitOnBranchClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * "on branch B" (revisions seen on B), "modified on branch B" (made on B), "added on branch B"
 * and "deleted on branch B".
 */
public class OnBranchClause extends Clause {
    private final String branch;
    private final boolean modified;
    private final boolean added;
    private final boolean deleted;

    public OnBranchClause(String branch, boolean modified, boolean added, boolean deleted) {
        this.branch = branch;
        this.modified = modified;
        this.added = added;
        this.deleted = deleted;
    }

    public String getBranch() {
        return branch;
    }

    /**
     * True when any flag is set, which means only revisions whose own branch is this branch can
     * match.
     */
    public boolean isOnlyModified() {
        return modified || added || deleted;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitOnBranchClause(this);
    }

    /**
     * Flags are tried in the order added, deleted, modified, and the first set one decides, so
     * added plus deleted behaves as added alone. Without flags, a revision also matches when
     * getBranches lists the branch. The branch must not be null.
     */
    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        boolean madeOn = branch.equals(rev.getBranch());
        if (added) return madeOn && rev.isAdded();
        if (deleted) return madeOn && rev.isDead();
        if (modified) return madeOn;
        return madeOn || (rev.getBranches() != null && rev.getBranches().contains(branch));
    }

    void toString(StringBuffer buf) {
        if (modified) buf.append("modified ");
        if (added) buf.append("added ");
        if (deleted) buf.append("deleted ");
        buf.append("on branch ");
        quoteString(branch, buf);
    }
}
