/*
 * Matches revisions whose commit comment contains each given word as a substring, ignoring case.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;

import java.io.IOException;
import java.util.Locale;

/**
 * "comment matches words": every word occurs in the comment, ignoring case.
 */
public class CommentClause extends Clause {
    private final String words;

    public CommentClause(String words) {
        this.words = words;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        String comment = rev.getComment();
        if (comment == null) return false;
        comment = comment.toLowerCase(Locale.US);
        // Both sides are lower-cased with Locale.US and the words are split on runs of whitespace;
        // leading whitespace yields an empty first token, which is skipped. Words match as
        // substrings, so "fix npe" accepts "Fixed an NPE". Blank words accept any revision that
        // has a comment, and a null comment fails.
        for (String w : words.toLowerCase(Locale.US).split("\\s+")) {
            if (w.length() > 0 && comment.indexOf(w) < 0) return false;
        }
        return true;
    }

    void toString(StringBuffer buf) {
        buf.append("comment matches ");
        quoteString(words, buf);
    }
}
