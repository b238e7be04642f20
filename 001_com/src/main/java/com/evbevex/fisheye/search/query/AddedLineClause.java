/*
 * Matching asks the evaluator for the full-text revid set of Fields.ADDED and the text, then tests
 * whether the revision's id is in it. The clause holds only that text.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.quicksearch2.Fields;

import java.io.IOException;

/**
 * "addedLine matches words", answered from the added field of the full-text indexes.
 */
public class AddedLineClause extends Clause {
    private final String text;

    public AddedLineClause(String text) {
        this.text = text;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        return ev.getFullTextRevids(Fields.ADDED, text).contains(rev.getRevID());
    }

    void toString(StringBuffer buf) {
        buf.append("addedLine matches ");
        quoteString(text, buf);
    }
}
