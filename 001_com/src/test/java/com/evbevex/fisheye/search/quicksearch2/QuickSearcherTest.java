/*
 * Tests two kinds of search against an engine built by scanning a CVS repository fixture. The
 * first is the quick search, which matches file names, comments, authors and file contents,
 * highlights the hits and pages the results. The second is the query language, which selects
 * revisions. Each test builds its own engine in a temporary folder, and tearDown stops it. The
 * quick helper runs a QuickSearcher inside withAllReaders so that it sees a reader for each Lucene
 * index. The query helper parses a FishQuery, requires that parsing gives no errors and returns
 * sorted "path#revision" strings.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngineTest;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.FishQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Both searches over the index a CVS scan builds.
 */
public class QuickSearcherTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so each scanned engine
     * keeps its data apart from every other test's.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test assigns this field. It stays null if building the engine throws first, which is
     * why tearDown checks it.
     */
    private CvsRepositoryEngine engine;

    @After
    public void tearDown() {
        // Without this guard, a test whose scan failed would also throw a NullPointerException in
        // tearDown, on top of its own error.
        if (engine != null) {
            engine.stop();
        }
    }

    private List<QuickSearchMatch> quick(String q) throws Exception {
        return quick(q, null, null);
    }

    private List<QuickSearchMatch> quick(final String q, final String page, final String perPage) throws Exception {
        // The list is final because the anonymous callback fills it. It is read only after
        // withAllReaders has returned.
        final List<QuickSearchMatch> matches = new ArrayList<QuickSearchMatch>();
        engine.getLuceneConnection().withAllReaders(new LuceneConnection.ReaderActionN() {
            public void perform(EnumMap<LuceneIndexes, IndexReader> readers) throws IOException, DbException {
                // The search starts at the root Path and passes page and perPage through
                // unchanged, so the two-argument overload sends nulls.
                QuickSearchParams params = new QuickSearchParams(new Path(), q, null, true, page, perPage);
                // The searcher gets the whole map of readers along with the engine, so a single
                // search can draw hits from every index.
                matches.addAll(new QuickSearcher(readers, engine).search(params).getMatches());
            }
        });
        return matches;
    }

    private List<String> query(String ql) throws Exception {
        List<String> errors = new ArrayList<String>();
        FishQuery q = FishQuery.parse(ql, errors);
        // Comparing the list's text with "[]" asserts that the query parsed cleanly, and on
        // failure the message shows the parse errors.
        assertEquals("[]", errors.toString());
        SearchResults results = engine.getSearchManager().runQuery(q, false);
        List<String> found = new ArrayList<String>();
        for (SearchResults.RevisionResultsIterator i = results.iterateRevisions(0); i.hasNext();) {
            FileRevision r = i.next();
            found.add(r.getPath() + "#" + r.getRevision());
        }
        // Sorting makes the assertions independent of result order: for example, "mod/a.txt#1.1"
        // always comes before "mod/b.txt#1.1".
        java.util.Collections.sort(found);
        return found;
    }

    @Test
    public void quickSearchFindsFileCommentAndAuthorHighlighted() throws Exception {
        engine = CvsRepositoryEngineTest.scannedEngine(tmp.getRoot());
        List<QuickSearchMatch> byName = quick("b.txt");
        assertTrue(byName.toString(), !byName.isEmpty());
        // The formatted path may carry highlighting markup, so the test uses contains rather than
        // an exact match.
        assertTrue(byName.get(0).getPathFormatted(), byName.get(0).getPathFormatted().contains("b.txt"));

        List<QuickSearchMatch> byComment = quick("middle");
        assertEquals(byComment.toString(), 1, byComment.size());
        assertEquals("bob", byComment.get(0).getAuthorRaw());
        // The pattern accepts any element that wraps the word, for example "<em>middle</em>", so
        // it checks that highlighting is present without fixing which tag is used.
        assertTrue(byComment.get(0).getCommentFormatted(), byComment.get(0).getCommentFormatted().matches(".*<[^>]+>middle</.*"));

        List<QuickSearchMatch> byAuthor = quick("author:ann");
        assertTrue(byAuthor.toString(), !byAuthor.isEmpty());
        assertEquals("ann", byAuthor.get(0).getAuthorRaw());

        List<QuickSearchMatch> byContent = quick("three");
        assertEquals(byContent.toString(), 1, byContent.size());
        // the content hit shows as bob's change set with the file revision under it
        assertEquals("bob", byContent.get(0).getAuthorRaw());
        // The content match sits in the first child of the change-set match, and its first
        // formatted fragment must hold the highlighted word.
        String contents = byContent.get(0).getChildren().get(0).getContentsFormatted()[0];
        assertTrue(contents, contents.matches(".*<[^>]+>three</.*"));
    }

    @Test
    public void quickSearchPagesOnwardAndKeepsHitsOfEveryIndex() throws Exception {
        engine = CvsRepositoryEngineTest.scannedEngine(tmp.getRoot());
        // With one match per page, page 1 holds mod/a.txt and page 2 holds mod/b.txt, which shows
        // that the page number moves the window forward.
        List<QuickSearchMatch> page1 = quick("txt", "1", "1");
        List<QuickSearchMatch> page2 = quick("txt", "2", "1");
        assertEquals(page1.toString(), "mod/a.txt", page1.get(0).getPathRaw());
        assertEquals(page2.toString(), 1, page2.size());
        assertEquals("mod/b.txt", page2.get(0).getPathRaw());

        // bob's change set and b.txt's content both score 1.0 at the top of their indexes
        List<String> authors = new ArrayList<String>();
        // Ann appears in the results only if the content index's hit on b.txt is kept alongside
        // bob's change-set hit, even though both score the same.
        for (QuickSearchMatch m : quick("author:bob b b")) {
            authors.add(m.getAuthorRaw());
        }
        assertTrue(authors.toString(), authors.contains("ann"));
    }

    @Test
    public void queryLanguageSelectsRevisions() throws Exception {
        engine = CvsRepositoryEngineTest.scannedEngine(tmp.getRoot());
        // Ann made revision 1.1 of both files, so both are selected.
        assertEquals("[mod/a.txt#1.1, mod/b.txt#1.1]", query("select revisions where author = ann").toString());
        assertEquals("[mod/a.txt#1.2]", query("select revisions from dir /mod where comment matches \"middle\"").toString());
        assertEquals("[mod/a.txt#1.1]", query("select revisions where path like \"**/a.txt\" and is added").toString());
        assertEquals("[mod/a.txt#1.1, mod/b.txt#1.1]", query("select revisions where date < 2026-01-02 and not author = bob").toString());
        // The tag REL_1 is on the 1.1 revision of each file.
        assertEquals("[mod/a.txt#1.1, mod/b.txt#1.1]", query("select revisions where tagged = \"REL_1\"").toString());
        assertEquals("[mod/a.txt#1.2]", query("select revisions where content matches \"three\"").toString());
    }
}
