/*
 * Matches a revision when the evaluator's full-text lookup of the removed-lines field for the
 * clause text returns revision ids that include this revision's id. toString writes the clause
 * back as query text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.quicksearch2.Fields;

import java.io.IOException;

/**
 * "removedLine matches words", answered from the removed field of the full-text indexes.
 */
public class RemovedLineClause extends Clause {
    private final String text;

    public RemovedLineClause(String text) {
        this.text = text;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        return ev.getFullTextRevids(Fields.REMOVED, text).contains(rev.getRevID());
    }

    void toString(StringBuffer buf) {
        buf.append("removedLine matches ");
        quoteString(text, buf);
    }
}
