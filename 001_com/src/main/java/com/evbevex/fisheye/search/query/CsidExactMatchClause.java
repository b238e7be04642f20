/*
 * Matches revisions whose change set id equals the given id exactly, with case counted.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;

public class CsidExactMatchClause extends Clause {
    private final String csid;

    public CsidExactMatchClause(String csid) {
        this.csid = csid;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // Called on csid, so a revision with no change set id gives false instead of failing; csid
        // itself must not be null.
        return csid.equals(rev.getChangeSetId());
    }

    void toString(StringBuffer buf) {
        buf.append("csid = ");
        quoteString(csid, buf);
    }
}
