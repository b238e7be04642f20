/*
 * Turns the Perforce fixes clauses of a search into infinity-db queries, using the job table
 * constants and the job lookup of the repository cache. An instance is passed to a clause's accept
 * method. The visit stores its result with setQuery, and the caller reads it back through
 * getQuery.
 */
package com.evbevex.fisheye.perforce.search;

import com.evbevex.fisheye.infinitydb.query3.RegexQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4Cache;
import com.evbevex.fisheye.perforce.db.P4Schema;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.search.query.P4FixesClause;
import com.evbevex.fisheye.search.query.P4FixesRegexClause;

import java.io.IOException;
import java.util.regex.Pattern;

public class P4QueryBuilder extends QueryBuilder {
    private P4Cache cache;

    /**
     * The analyzer and the case-sensitivity come from the same cache that serves the job lookups,
     * so text matching follows that repository's settings.
     */
    public P4QueryBuilder(P4Cache cache) {
        super(cache.getMasterAnalyzer(), cache.isCaseSensitive());
        this.cache = cache;
    }

    /**
     * {@inheritDoc}
     */
    public void visitP4FixesClause(P4FixesClause p4FixesClause) throws IOException {
        try {
            // Resolves the clause's job identifier to the numeric id used as the key of
            // I_JOBID_TO_REVID.
            long jobId = cache.getJobId(p4FixesClause.getJobId());
            TermQuery3 t = new TermQuery3(P4Schema.I_JOBID_TO_REVID, jobId, null);
            setQuery(t);
        } catch(DbException e){
            Logs.APP_LOG.error("Unable to lookup job id for fixes clause: "+p4FixesClause);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void visitP4FixesRegexClause(P4FixesRegexClause p4FixesRegexClause) {
        Pattern match = p4FixesRegexClause.getMatch();
        // The pattern runs against the job names in E_JOBS, and results are taken through
        // I_JOBID_TO_REVID, the same table the exact-job clause uses.
        setQuery(new RegexQuery3(P4Schema.E_JOBS, P4Schema.I_JOBID_TO_REVID, match));
    }


}
