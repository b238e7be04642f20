/*
 * Matches a revision when any of its collected clauses does. Clauses are added one by one after
 * construction, and QueryBuilder receives the whole list through visitOrClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OrClause extends Clause {
    private final List<Clause> clauses = new ArrayList<Clause>();

    public void addClause(Clause c) {
        clauses.add(c);
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitOrClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // Stops at the first clause that matches; an empty list matches nothing.
        for (Clause c : clauses) {
            if (c.matches(rev, ev)) return true;
        }
        return false;
    }

    void toString(StringBuffer buf) {
        for (int i = 0; i < clauses.size(); i++) {
            // Joined with " or " and no parentheses around the group.
            if (i > 0) buf.append(" or ");
            clauses.get(i).toString(buf);
        }
    }
}
