/*
 * Matches revisions whose comment equals the given text once both are trimmed, with case counted.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;

/**
 * "comment = \"text\"": the whole comment, leading and trailing white space aside.
 */
public class CommentExactMatchClause extends Clause {
    private final String comment;

    public CommentExactMatchClause(String comment) {
        this.comment = comment;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        String c = rev.getComment();
        // A revision without a comment never matches; "Fix bug\n" equals " Fix bug" after
        // trimming, but "fix bug" does not.
        return c != null && c.trim().equals(comment.trim());
    }

    void toString(StringBuffer buf) {
        buf.append("comment = ");
        quoteString(comment, buf);
    }
}
