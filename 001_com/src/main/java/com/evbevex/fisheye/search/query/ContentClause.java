/*
 * Matches revisions whose indexed file content holds the given words as a phrase, using the
 * evaluator's full-text lookup.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.quicksearch2.Fields;

import java.io.IOException;

/**
 * "content matches words", answered from the content field of the full-text indexes.
 */
public class ContentClause extends Clause {
    private final String text;

    public ContentClause(String text) {
        this.text = text;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // The phrase search runs once per text within an evaluate call; after that each candidate
        // costs only a set lookup on its revision id.
        return ev.getFullTextRevids(Fields.CONTENT, text).contains(rev.getRevID());
    }

    void toString(StringBuffer buf) {
        buf.append("content matches ");
        quoteString(text, buf);
    }
}
