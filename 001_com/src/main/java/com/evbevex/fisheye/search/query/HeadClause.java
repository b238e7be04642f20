/*
 * Matches a revision when no other revision of the same file on its branch is dated later,
 * optionally requiring a named branch. The file history comes from the evaluator.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * "is head": the latest revision of its file on its branch; "is head on B": the latest on B.
 */
public class HeadClause extends Clause {
    private final String branch;

    public HeadClause(String branch) {
        this.branch = branch;
    }

    public String getBranch() {
        return branch;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitHeadClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // With a branch named, revisions on any other branch, or with no branch, fail before the
        // history is read.
        if (branch != null && !branch.equals(rev.getBranch())) return false;
        FileHistory hist = ev.getFileHistory(rev);
        if (hist == null) return false;
        for (FileRevision other : hist.getRevisions()) {
            // Only a strictly later date on the same branch disqualifies, so two revisions with
            // equal dates both count as head. A revision whose branch is null is never
            // disqualified here.
            if (other.getRevID() != rev.getRevID() && rev.getBranch() != null && rev.getBranch().equals(other.getBranch())
                    && other.getDate() > rev.getDate()) {
                return false;
            }
        }
        return true;
    }

    void toString(StringBuffer buf) {
        buf.append("is head");
        if (branch != null) {
            buf.append(" on ");
            quoteString(branch, buf);
        }
    }
}
