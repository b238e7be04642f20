/*
 * Inverts the matches result of a single wrapped clause; it keeps the default accept, which hands
 * it to QueryBuilder.visitClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;

public class NotClause extends Clause {
    private final Clause clause;

    public NotClause(Clause clause) {
        this.clause = clause;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        return !clause.matches(rev, ev);
    }

    void toString(StringBuffer buf) {
        buf.append("not (");
        clause.toString(buf);
        buf.append(')');
    }
}
