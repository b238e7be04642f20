/*
 * Holds the author names of one clause. QueryBuilder builds its index form, and single revisions
 * are tested here against the list.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;
import java.util.List;

/**
 * "author = a" or "author in (a, b)".
 */
public class AuthorsClause extends Clause {
    private final List<String> authors;

    public AuthorsClause(List<String> authors) {
        this.authors = authors;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitAuthorsClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        String a = rev.getAuthor();
        // A revision without an author never matches.
        if (a == null) return false;
        for (String author : authors) {
            // Case-insensitive repositories compare with equalsIgnoreCase; any one listed name is
            // enough for a match.
            if (ev.isCaseSensitive() ? author.equals(a) : author.equalsIgnoreCase(a)) return true;
        }
        return false;
    }

    void toString(StringBuffer buf) {
        // Always printed in the list form, even for a single name.
        buf.append("author in (");
        for (int i = 0; i < authors.size(); i++) {
            if (i > 0) buf.append(", ");
            quoteString(authors.get(i), buf);
        }
        buf.append(')');
    }
}
