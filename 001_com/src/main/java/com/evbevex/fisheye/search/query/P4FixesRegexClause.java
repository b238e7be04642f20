/*
 * Matches Perforce revisions that fix at least one job whose id fits a pattern. QueryBuilder
 * receives the clause through visitP4FixesRegexClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * "p4:jobid =~ regex": Perforce revisions fixing a job whose id matches the pattern.
 */
public class P4FixesRegexClause extends Clause {
    private final Pattern match;

    public P4FixesRegexClause(Pattern match) {
        this.match = match;
    }

    public Pattern getMatch() {
        return match;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitP4FixesRegexClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        // Revisions that are not P4RevInfo never match.
        if (!(rev instanceof P4RevInfo)) return false;
        for (Object job : ((P4RevInfo) rev).getFixes()) {
            // Each entry's toString is tested, and matches requires the whole id to fit, unlike
            // the find in CommentRegexClause. So "JOB.*" accepts "JOB42", but "42" does not.
            if (match.matcher(job.toString()).matches()) return true;
        }
        return false;
    }

    void toString(StringBuffer buf) {
        buf.append("p4:jobid =~ ");
        quoteString(match.pattern(), buf);
    }
}
