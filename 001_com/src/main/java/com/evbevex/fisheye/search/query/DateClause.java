/*
 * Compares a revision's date with one instant, using the operator codes of Clause.opString and
 * Clause.compare. QueryBuilder receives the clause through visitDateClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * "date op d", op being 1 =, 2 !=, 3 &lt;, 4 &lt;=, 5 &gt;, 6 &gt;=.
 */
public class DateClause extends Clause {
    private final long date;
    private final int op;

    public DateClause(long date, int op) {
        this.date = date;
        this.op = op;
    }

    public long getDate() {
        return date;
    }

    public int getOp() {
        return op;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitDateClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // compare treats any op outside 1 to 5 like >=. With op 3 and date 1000, a revision dated
        // 999 is accepted but one dated 1000 is not.
        return compare(rev.getDate(), date, op);
    }

    void toString(StringBuffer buf) {
        buf.append("date ");
        opString(op, buf);
        buf.append(' ').append(dateString(date));
    }
}
