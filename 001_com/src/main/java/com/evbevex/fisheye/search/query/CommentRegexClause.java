/*
 * Matches revisions whose comment contains a match of a compiled pattern.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * "comment =~ \"regex\"": the pattern is found somewhere in the comment.
 */
public class CommentRegexClause extends Clause {
    private final Pattern pattern;

    public CommentRegexClause(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        String c = rev.getComment();
        // find looks for the pattern anywhere, so "bug" accepts "Debugging"; anchors such as ^ and
        // $ are needed to match the whole comment. A null comment never matches.
        return c != null && pattern.matcher(c).find();
    }

    void toString(StringBuffer buf) {
        buf.append("comment =~ ");
        quoteString(pattern.pattern(), buf);
    }
}
