/*
 * Runs query-language strings through FishQuery.parse and checks the clause tree, the printed
 * form, date handling and error reporting. The parse helper fails the test if the error list is
 * not empty. The where helper wraps clause text in a select and takes the first clause of the
 * first AndClause inside the OrClause that the parser gives back.
 */
package com.evbevex.fisheye.search.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evbevex.fisheye.util.DateHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class QueryLangParserTest {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    private static FishQuery parse(String ql) {
        List<String> errors = new ArrayList<String>();
        FishQuery q = FishQuery.parse(ql, errors);
        assertTrue(errors.toString(), errors.isEmpty());
        return q;
    }

    private static Clause where(String clauses) {
        OrClause or = (OrClause) parse("select revisions where " + clauses).getWhereClause();
        // Even a single clause comes back nested as an OrClause holding an AndClause, so the
        // helper takes the first of each.
        AndClause and = (AndClause) or.getClauses().get(0);
        return and.getClauses().get(0);
    }

    @Test
    public void everyClauseKindParsesAndPrintsBack() {
        String[] clauses = {
                "path like \"/src/**/*.java\"", "path not = \"/README\"",
                "author in (\"fred\", \"jane\")", "comment matches \"bug fix\"", "comment = \"Initial import\"",
                "comment =~ \"PRJ-[0-9]+\"", "content matches \"foo\"", "addedLine matches \"foo\"",
                "removedLine matches \"foo\"", "csid = \"1234\"", "modified on branch \"B1\"", "on branch \"B1\"",
                "tagged = \"REL_1\"", "tagged >= \"REL_1\"", "between tags [\"A\", \"B\")", "after tag \"A\"",
                "before tag \"B\"", "is head on \"B1\"", "is deleted", "is added", "not (author in (\"fred\"))",
                "in review \"CR-1\"", "in or before any closed review", "p4:jobid = \"job1\"", "p4:jobid =~ \"job.*\""};
        for (String c : clauses) {
            // toString must give back exactly the text that was parsed, including quotes, spacing
            // and brackets.
            assertEquals(c, where(c).toString());
        }
        // These spellings are not printed back, so only the clause class is checked: "is dead"
        // gives a StateClause and an unquoted author a AuthorsClause.
        assertTrue(where("reviewed") instanceof ReviewClause);
        assertTrue(where("is dead") instanceof StateClause);
        assertTrue(where("author = fred") instanceof AuthorsClause);
    }

    @Test
    public void andBindsTighterThanOrAndFullQueryRoundTrips() {
        // The comma joins like "and", so "author = a, is head" forms the first AndClause of two
        // and "author = b and not is added" the second. In "limit 10, 5", 10 is the duration and 5
        // the offset.
        FishQuery q = parse("SELECT revisions FROM dir /trunk WHERE author = a, is head or author = b and not is added"
                + " order by date asc group by changeset return path, author as who limit 10, 5");
        OrClause or = (OrClause) q.getWhereClause();
        assertEquals(2, or.getClauses().size());
        assertEquals(2, ((AndClause) or.getClauses().get(0)).getClauses().size());
        assertEquals(FishQuery.ORDER_BY_DIR.ASCENDING, q.getOrderByDirection());
        assertEquals(FishQuery.GROUP_CHANGESET, q.getGroupBy());
        assertEquals(5, q.getLimitOffset());
        assertEquals(10, q.getLimitDuration());
        String text = q.makeQueryString();
        // Reparsing the printed query must print the same text, and the alias comes out quoted.
        assertEquals(text, parse(text).makeQueryString());
        assertTrue(text, text.contains("return path, author as \"who\""));
    }

    @Test
    public void limitOffsetFormTakesTheOffsetAfterTheKeyword() {
        FishQuery q = parse("select revisions limit 10 offset 20");
        assertEquals(20, q.getLimitOffset());
        assertEquals(10, q.getLimitDuration());
    }

    @Test
    public void datesAndRanges() {
        // A square bracket makes the minimum inclusive and a round one makes the maximum
        // exclusive.
        DateRangeClause r = (DateRangeClause) where("date in [2008-01-01T00:00:00Z, 2008-02-01T12:30:00Z)");
        assertEquals(DateHelper.componentsToTime(2008, 1, 1, 0, 0, 0), r.getMin());
        assertEquals(DateHelper.componentsToTime(2008, 2, 1, 12, 30, 0), r.getMax());
        assertTrue(r.isMinInclusive());
        assertTrue(!r.isMaxInclusive());
        DateClause d = (DateClause) where("date >= 2008-03-04");
        assertEquals(6, d.getOp());

        long now = DateHelper.componentsToTime(2009, 5, 10, 15, 0, 0);
        // "yesterday" goes to midnight of the day before now, and -1d steps back one more day.
        assertEquals(Long.valueOf(DateHelper.componentsToTime(2009, 5, 8, 0, 0, 0)), DateHelper.parseDate("yesterday-1d", now, GMT));
        // One month back and two hours forward keeps the date's time of day and moves the hour
        // from 15 to 17.
        assertEquals(Long.valueOf(DateHelper.componentsToTime(2009, 4, 10, 17, 0, 0)), DateHelper.parseDate("now-1M+2h", now, GMT));
        // The +01:00 offset is taken off, so 10:00 local becomes 09:00 GMT.
        assertEquals(Long.valueOf(DateHelper.componentsToTime(2009, 5, 10, 9, 0, 0)), DateHelper.parseDate("2009-05-10T10:00+01:00", now, GMT));
        // Text that is not a date gives null rather than an exception.
        assertNull(DateHelper.parseDate("fred", now, GMT));
    }

    @Test
    public void stringLiteralEscapes() {
        CommentExactMatchClause c = (CommentExactMatchClause) where("comment = \"say \\\"hi\\\"\\n\\u0041\"");
        // The printed form keeps the \" escapes but contains the decoded newline and the letter A.
        assertEquals("comment = \"say \\\"hi\\\"\n" + "A\"", c.toString());
    }

    @Test
    public void syntaxErrorsAreReportedNotThrown() {
        List<String> errors = new ArrayList<String>();
        assertNull(FishQuery.parse("select revisions where author", errors));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("line 1:"));

        errors.clear();
        assertNull(FishQuery.parse("select revisions where comment = \"open", errors));
        assertTrue(errors.toString(), errors.get(0).contains("unterminated string literal"));

        errors.clear();
        // An invalid regular expression is reported as one error, not thrown.
        assertNull(FishQuery.parse("select revisions where comment =~ \"(\"", errors));
        assertEquals(1, errors.size());

        errors.clear();
        // A negative limit is rejected with a message about the limit duration.
        assertNull(FishQuery.parse("select revisions limit -1", errors));
        assertTrue(errors.toString(), errors.get(0).contains("limit duration must be a positive integer"));
    }
}
