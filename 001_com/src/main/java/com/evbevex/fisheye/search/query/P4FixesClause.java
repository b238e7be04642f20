/*
 * Matches revisions that come from a Perforce repository and whose fixes hold the given job id.
 * QueryBuilder receives the clause through visitP4FixesClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * "p4:jobid = J": Perforce revisions whose changelist fixes job J.
 */
public class P4FixesClause extends Clause {
    private final String jobId;

    public P4FixesClause(String jobId) {
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitP4FixesClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // Revisions that are not P4RevInfo never match; for the rest, the id is looked up with
        // contains on getFixes.
        return rev instanceof P4RevInfo && ((P4RevInfo) rev).getFixes().contains(jobId);
    }

    void toString(StringBuffer buf) {
        buf.append("p4:jobid = ");
        quoteString(jobId, buf);
    }
}
