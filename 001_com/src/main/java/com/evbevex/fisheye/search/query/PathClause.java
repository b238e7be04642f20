/*
 * Matches a revision's path against an Ant-style glob or an exact path, honoring the evaluator's
 * case sensitivity, with an optional negation.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.util.AntGlob;

import java.io.IOException;

/**
 * "path like GLOB" (an Ant pattern) or "path = PATH", negated by "path not ...".
 */
public class PathClause extends Clause {
    private final String pattern;
    private final boolean glob;
    private final boolean not;

    public PathClause(String pattern, boolean glob, boolean not) {
        this.pattern = pattern;
        this.glob = glob;
        this.not = not;
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // Leading slashes are stripped from both sides, so "/src/A.java" and "src/A.java" compare
        // equal.
        String p = strip(pattern);
        String path = strip(rev.getPath().getPath());
        boolean m;
        if (glob) {
            m = new AntGlob(p, ev.isCaseSensitive()).matches(path);
        } else {
            m = ev.isCaseSensitive() ? p.equals(path) : p.equalsIgnoreCase(path);
        }
        // The negation flips the result: equal paths with not set give false, and different paths
        // give true.
        return m != not;
    }

    private static String strip(String s) {
        while (s.startsWith("/")) s = s.substring(1);
        return s;
    }

    void toString(StringBuffer buf) {
        buf.append("path ");
        if (not) buf.append("not ");
        buf.append(glob ? "like " : "= ");
        quoteString(pattern, buf);
    }
}
