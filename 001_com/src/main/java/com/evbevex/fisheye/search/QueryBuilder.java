/*
 * Turns a parsed where-clause into an index query by double dispatch: each clause's accept calls
 * the matching visit method here, which leaves its result in the query field for the caller to
 * read through getQuery. Clauses with an index form become term or long-range lookups on
 * CommonSchema inversions. An AND combines whichever children produced a query, and a clause
 * without one sets null, so it adds no narrowing.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.AnyLongRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.search.query.AbstractTermClause;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.AuthorsClause;
import com.evbevex.fisheye.search.query.Clause;
import com.evbevex.fisheye.search.query.DateClause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.HeadClause;
import com.evbevex.fisheye.search.query.OnBranchClause;
import com.evbevex.fisheye.search.query.OrClause;
import com.evbevex.fisheye.search.query.P4FixesClause;
import com.evbevex.fisheye.search.query.P4FixesRegexClause;
import com.evbevex.fisheye.search.query.Query3Clause;
import com.evbevex.obfuscate.idbkexg52._Cu;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;

/**
 * Visits a where-clause and builds the index query that narrows the revisions it can match. A
 * clause with no index form leaves no query (null): the evaluator then tests each revision.
 */
public class QueryBuilder {
    private final Analyzer analyzer;
    private final boolean caseSensitive;
    /**
     * Result of the most recent visit; each visit overwrites it, so a caller must read it before
     * visiting another clause.
     */
    private Query3 query;

    public QueryBuilder(Analyzer analyzer, boolean caseSensitive) {
        this.analyzer = analyzer;
        this.caseSensitive = caseSensitive;
    }

    public Analyzer getAnalyzer() {
        return analyzer;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Query3 getQuery() {
        return query;
    }

    protected void setQuery(Query3 query) {
        this.query = query;
    }

    public void visitClause(Clause clause) {
        setQuery(null);
    }

    /**
     * The field is reset before each child, so each child's result is read fresh. Example:
     * children "one author", "two authors" and a date range give an AndQuery3 of the author term
     * and the date range, and the two-author child adds nothing. If no child yields a query, the
     * result stays null rather than an empty AndQuery3.
     */
    public void visitAndClause(AndClause clause) throws IOException {
        AndQuery3 and = null;
        for (Clause c : clause.getClauses()) {
            setQuery(null);
            c.accept(this);
            if (getQuery() != null) {
                if (and == null) and = new AndQuery3();
                and.addClause(getQuery());
            }
        }
        setQuery(and);
    }

    public void visitOrClause(OrClause clause) throws IOException {
        setQuery(null);
        // Only a one-clause OR passes through to its child; two or more alternatives leave null,
        // since this builder makes no union query.
        if (clause.getClauses().size() == 1) {
            clause.getClauses().get(0).accept(this);
        }
    }

    public void visitTermClause(AbstractTermClause clause) {
        setQuery(new TermQuery3(clause.getEntity(), clause.getValue(), clause.getAttribute()));
    }

    public void visitQuery3Clause(Query3Clause clause) {
        setQuery(clause.getQuery());
    }

    public void visitDateClause(DateClause clause) {
        long d = clause.getDate();
        switch (clause.getOp()) {
            // Op 1 gives the single instant [d, d]; 3 everything before d; 4 up to and including
            // d; 5 everything after d; 6 from d on. Any other op, 2 included, sets null.
            case 1: setDateRange(d, true, d, true); break;
            case 3: setDateRange(Long.MIN_VALUE, true, d, false); break;
            case 4: setDateRange(Long.MIN_VALUE, true, d, true); break;
            case 5: setDateRange(d, false, Long.MAX_VALUE, true); break;
            case 6: setDateRange(d, true, Long.MAX_VALUE, true); break;
            default: setQuery(null);
        }
    }

    public void visitDateRangeClause(DateRangeClause clause) {
        setDateRange(clause.getMin(), clause.isMinInclusive(), clause.getMax(), clause.isMaxInclusive());
    }

    private void setDateRange(long min, boolean minInclusive, long max, boolean maxInclusive) {
        setQuery(new AnyLongRangeQuery3(CommonSchema.E_DATE_TO_REVID, min, minInclusive, max, maxInclusive));
    }

    public void visitAuthorsClause(AuthorsClause clause) {
        // Only a single author becomes a term; a list of several leaves null.
        if (clause.getAuthors().size() == 1) {
            setQuery(new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, clause.getAuthors().get(0).toLowerCase(Locale.US), null));
        } else {
            setQuery(null);
        }
    }

    public void visitOnBranchClause(OnBranchClause clause) {
        // Only the modified-on-branch form has an inversion to look up.
        if (clause.isOnlyModified()) {
            setQuery(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, clause.getBranch(), null));
        } else {
            setQuery(null);
        }
    }

    public void visitHeadClause(HeadClause clause) {
        // A head clause naming a branch has no index form; only the any-branch case does.
        if (clause.getBranch() == null) {
            setQuery(new TermQuery3(CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), null));
        } else {
            setQuery(null);
        }
    }

    /**
     * Only a Perforce repository can answer job clauses from its index; see P4QueryBuilder.
     */
    public void visitP4FixesClause(P4FixesClause clause) throws IOException {
        setQuery(null);
    }

    public void visitP4FixesRegexClause(P4FixesRegexClause clause) {
        setQuery(null);
    }
}
