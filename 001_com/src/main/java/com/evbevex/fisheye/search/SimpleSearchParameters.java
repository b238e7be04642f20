/*
 * Turns the simple search form's request parameters into a FishQuery. Each filled-in field becomes
 * one clause of a single AndClause, and each used value is written into searchUrl through
 * putParam. The AND is then wrapped in a one-clause OrClause and set as the where-clause of a
 * date-ordered query under the search path.
 */
package com.evbevex.fisheye.search;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.search.query.AndClause;
import com.evbevex.fisheye.search.query.AuthorsClause;
import com.evbevex.fisheye.search.query.CommentClause;
import com.evbevex.fisheye.search.query.ContentClause;
import com.evbevex.fisheye.search.query.CsidExactMatchClause;
import com.evbevex.fisheye.search.query.DateRangeClause;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.search.query.OnBranchClause;
import com.evbevex.fisheye.search.query.OrClause;
import com.evbevex.fisheye.search.query.TaggedClause;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.analysis.Analyzer;

/**
 * The simple search form: comment words, authors, branch, tag, changeset id, content words and a
 * date range ("datefrom", "dateto", in the query language's date forms), all of which must match.
 */
public class SimpleSearchParameters {
    private final HttpServletRequest req;
    private final Analyzer analyzer;

    public SimpleSearchParameters(HttpServletRequest req, Analyzer analyzer) {
        this.req = req;
        this.analyzer = analyzer;
    }

    private String param(String name, UrlHelper url) {
        String v = req.getParameter(name);
        // A missing or blank value yields null and is not recorded. Otherwise the untrimmed value
        // goes to the URL and the trimmed one is returned, so "  foo " puts "  foo " in the URL
        // and gives "foo" to the clause.
        if (v == null || v.trim().length() == 0) return null;
        url.putParam(name, v);
        return v.trim();
    }

    /**
     * @return the query for the filled-in fields under searchPath, or null when none is filled in
     */
    public FishQuery parseUserData(Path searchPath, UrlHelper searchUrl) {
        AndClause and = new AndClause();
        String s;
        if ((s = param("comment", searchUrl)) != null) and.addClause(new CommentClause(s));
        String[] authors = req.getParameterValues("author");
        if (authors != null) {
            List<String> l = new ArrayList<String>();
            for (String a : authors) {
                // Blank author values are dropped and the rest are trimmed; the URL gets the
                // trimmed list only when something remains.
                if (a.trim().length() > 0) l.add(a.trim());
            }
            if (!l.isEmpty()) {
                searchUrl.putParam("author", l.toArray());
                and.addClause(new AuthorsClause(l));
            }
        }
        if ((s = param("branch", searchUrl)) != null) and.addClause(new OnBranchClause(s, true, false, false));
        if ((s = param("tag", searchUrl)) != null) and.addClause(new TaggedClause(s, 1));
        if ((s = param("csid", searchUrl)) != null) and.addClause(new CsidExactMatchClause(s));
        if ((s = param("content", searchUrl)) != null) and.addClause(new ContentClause(s));
        Long from = date(param("datefrom", searchUrl));
        Long to = date(param("dateto", searchUrl));
        // Either bound alone is enough; the unset side is left as DateRangeClause's constructor
        // sets it.
        if (from != null || to != null) {
            DateRangeClause range = new DateRangeClause();
            if (from != null) range.setMin(from);
            if (to != null) range.setMax(to);
            and.addClause(range);
        }
        // With no filled-in field there is no query at all, not an empty one.
        if (and.getClauses().isEmpty()) return null;
        // QueryBuilder passes a one-clause OR straight to its child, so the AND still yields an
        // index query.
        OrClause or = new OrClause();
        or.addClause(and);
        FishQuery q = new FishQuery();
        q.setFromPath(searchPath);
        q.setWhereClause(or);
        q.setOrderBy(FishQuery.ORDER_BY_TYPE.DATE);
        return q;
    }

    private static Long date(String s) {
        // Dates are parsed against the current time and the JVM's default time zone.
        return s == null ? null : DateHelper.parseDate(s, System.currentTimeMillis(), TimeZone.getDefault());
    }
}
