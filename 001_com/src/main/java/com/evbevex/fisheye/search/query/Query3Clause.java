/*
 * Wraps an already built index query so it can sit in a where-clause, and QueryBuilder receives it
 * through visitQuery3Clause. With no matches of its own, it falls back to Clause.matches, which is
 * BaseQueryEvaluator.inQuery.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * Wraps a ready-made index query as a clause.
 */
public class Query3Clause extends Clause {
    private final Query3 query;

    public Query3Clause(Query3 query) {
        this.query = query;
    }

    public Query3 getQuery() {
        return query;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitQuery3Clause(this);
    }

    void toString(StringBuffer buf) {
        // The text is whatever the query's toString gives.
        buf.append(query);
    }
}
