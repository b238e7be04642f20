/*
 * Builds an intersection of sub-queries. addClause collects the clauses in order. asItemSpace
 * turns each one into its own item space against the same db and connection, adds each to one
 * _AndSpace, and returns that space.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.obfuscate.idbkexg52._AndSpace;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches the ids that every clause matches.
 */
public class AndQuery3 extends Query3 {
    private final List<Query3> clauses = new ArrayList<Query3>();

    public void addClause(Query3 q) {
        clauses.add(q);
    }

    public _ItemSpace asItemSpace(_ItemSpace db, LuceneConnection conn) throws DbException {
        _AndSpace and = new _AndSpace();
        for (Query3 q : clauses) {
            and.add(q.asItemSpace(db, conn));
        }
        return and;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("AND(");
        for (int i = 0; i < clauses.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(clauses.get(i));
        }
        // With no clauses the text is AND().
        return sb.append(')').toString();
    }
}
