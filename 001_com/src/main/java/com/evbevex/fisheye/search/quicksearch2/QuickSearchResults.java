/*
 * Turns a ranked list of Lucene hits into the rows of one results page, grouping related hits as
 * it goes. createMatches walks the hits in order, counting the rows that earlier pages would have
 * shown and keeping only the rows of the requested page. addMatch routes each hit by kind: it
 * folds file revisions into their changeset, collapses changesets by id and, when a path matcher
 * exists, collapses paths by logical tail. createMatches must run before the accessors that read
 * params, and it does not reset numMatches at its start.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.svn.SvnCache;
import com.evbevex.fisheye.util.MultiMap;
import com.evbevex.fisheye.web.UrlHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public class QuickSearchResults {

    /**
     * Rows of the requested page; changeset rows built on behalf of file revisions are added here
     * too.
     */
    private List<QuickSearchMatch> matches = new ArrayList<QuickSearchMatch>();

    /**
     * Changeset id to the row already made for it, whether from a changeset hit or from a file
     * revision; later hits with that id merge into it or are dropped.
     */
    private Map<String, QuickSearchMatch> csMatches = new HashMap<String, QuickSearchMatch>();
    /**
     * Logical path tail to the first path row with that tail; used only when pathMatcher is set.
     */
    private Map<Path, QuickSearchMatch> pathMatches = new HashMap<Path, QuickSearchMatch>();

    private final LogicalPathMatcher pathMatcher;
    private int numMatches = 0;
    private RepositoryEngine eng;
    private QuickSearchParams params;

    public QuickSearchParams getParams() {
        return params;
    }

    /**
     * An empty later page is not reported as no results; this reads params, so createMatches must
     * have run first.
     */
    public boolean isNoResults() {
        return matches.size() == 0 && params.getPage() == 1;
    }

    public boolean isQuicksearchReslurped() throws DbException {
        return eng.getRevisionCache().isQuicksearchReslurped();
    }

    public String getParamsNoPage() {
        return "q=" + params.getSearchStringUrl() + "&searchAllDirs=" + params.isSearchAllDirs();
    }

    public String getHitCountText() {
        return params.getHitCountText();
    }

    public QuickSearchResults(RepositoryEngine eng) {
        this.eng = eng;
        eng.getPathMatcher();
        // Path rows are merged only for a revision cache that is an SvnCache; otherwise
        // pathMatcher stays null and addMatch adds path hits one by one.
        if (eng.getRevisionCache() instanceof SvnCache) {
            pathMatcher = ((SvnCache) eng.getRevisionCache()).getPathMatcher();
        } else {
            pathMatcher = null;
        }
    }

    public List<QuickSearchMatch> getMatches() {
        return matches;
    }

    public void createMatches(HitLists hits, EnumMap<LuceneIndexes, IndexReader> readers, EnumMap<Fields, MultiMap<String, Query>> queries, QuickSearchParams params) throws IOException, DbException {
        this.params = params;

        // One searcher per index over the caller's readers; only the METADATA searcher is used
        // below, to find changeset documents.
        EnumMap<LuceneIndexes, IndexSearcher> searchers = new EnumMap<LuceneIndexes, IndexSearcher>(LuceneIndexes.class);
        for(LuceneIndexes i : LuceneIndexes.values()) {
            searchers.put(i, new IndexSearcher(readers.get(i)));
        }

        // Bounds are in counted rows, not hits: with 10 per page and page 3, firstMatch is 20 and
        // lastMatch is 30, so rows 20 to 29 are shown.
        int firstMatch = params.getMatchesPerPage() * (params.getPage() - 1);
        int lastMatch = params.getMatchesPerPage() * params.getPage();

        for (HitLists.Hit hit: hits) {

            Document d = hit.doc;
            // Reaching lastMatch with a hit still left means another page exists; the loop stops
            // without building this hit.
            if (numMatches >= lastMatch) {
                params.setLastPage(false);
                return;
            }

            // numMatches is compared before this hit is counted, so the hit that brings the count
            // up to firstMatch is still paged and clears the maps. The shown page therefore starts
            // from empty maps.
            boolean paged = numMatches < firstMatch;
            QuickSearchMatch newMatch = new QuickSearchMatch(hit.id, d, queries, readers.get(hit.index), params, eng.getRevisionCache(), true);
            if (paged) {
                processPagedMatch(newMatch, readers.get(LuceneIndexes.METADATA), searchers.get(LuceneIndexes.METADATA), queries);
            }
            // Merging and deduplication only reach across hits that fall within the same
            // page-sized run, so each earlier page is counted from an empty start, as when shown.
            if (paged && numMatches % params.getMatchesPerPage() == 0) {
                csMatches.clear();
                pathMatches.clear();
            }
            if (!paged) {
                if (addMatch(newMatch, readers.get(LuceneIndexes.METADATA), searchers.get(LuceneIndexes.METADATA), queries)) numMatches++;
            }
        }
    }


    /**
     * Counts a hit of an earlier page by the same rules as the shown page, without showing it.
     */
    private void processPagedMatch(QuickSearchMatch newMatch, IndexReader reader, IndexSearcher searcher, EnumMap<Fields, MultiMap<String, Query>> queries) throws DbException {
        // The count rises exactly as on a shown page, but the rows are dropped; the maps keep
        // them, so later hits of the same run still merge rather than count again.
        if (addMatch(newMatch, reader, searcher, queries)) numMatches++;
        matches.clear();
    }

    private boolean addMatch(QuickSearchMatch newMatch, IndexReader reader, IndexSearcher searcher, EnumMap<Fields, MultiMap<String, Query>> queries) throws DbException {
        // A file revision hit without diff text yields no row and no count.
        if (newMatch.isFileRevision() && !newMatch.isDiffText()) {
            return false;
        } else if (newMatch.isFileRevision()) {
            return addMatchFileRevision(newMatch, reader, searcher, queries);
        } else if (newMatch.isChangeSet()) {
            return addMatchChangeset(newMatch);
        } else if (pathMatcher != null && newMatch.isPath()) {
            return addMatchPath(newMatch);
        } else {
            matches.add(newMatch);
            return true;
        }
    }

    private boolean addMatchPath(QuickSearchMatch newMatch) {
        Path path = new Path(newMatch.getPathRaw());
        // Paths that share a logical tail are shown as one row; the later path is attached to the
        // first and not counted.
        Path logicalTail = pathMatcher.getLogicalTail(path);
        QuickSearchMatch match = pathMatches.get(logicalTail);
        if (match == null) {
            pathMatches.put(logicalTail, newMatch);
            matches.add(newMatch);
            return true;
        } else {
            match.addPath(newMatch);
            return false;
        }
    }

    private boolean addMatchChangeset(QuickSearchMatch newMatch) {
        String csid = newMatch.getCsid();
        // A changeset hit with no id is dropped, and a repeated id is dropped without merging into
        // the existing row.
        if (csid == null || csid.length() == 0) return false;
        QuickSearchMatch csMatch = csMatches.get(csid);

        if (csMatch == null) { // doesn't exist, add new cs match
            csMatches.put(csid, newMatch);
            matches.add(newMatch);
            return true;
        } else { // cs match exists
            return false;
        }
    }

    private boolean addMatchFileRevision(QuickSearchMatch newMatch, IndexReader reader, IndexSearcher searcher, EnumMap<Fields, MultiMap<String, Query>> queries) throws DbException {
        FileRevision fr = null;
        String csid = newMatch.getCsid();
        String revidStr = newMatch.getRevid();
        // A revision needs an id. If the hit has no changeset id, it is found through the numeric
        // revision id, and a non-numeric or unknown id drops the hit.
        if (revidStr == null || revidStr.length() == 0) return false;
        if (csid == null || csid.length() == 0) {
            fr = getFileRevision(revidStr);
            if (fr == null) return false;
            csid = fr.getChangeSetId();
        }

        // From here the hit counts as one row, even when it only joins an existing changeset row.
        QuickSearchMatch csMatch = csMatches.get(csid);
        if (csMatch != null) { // there is a changeset match for this revision
            csMatch.addFileRevision(newMatch);
        } else {
            // With no changeset row yet, one is built from the index or from the revision, and
            // this revision is attached and shown; if none can be built, the revision is shown
            // alone.
            csMatch = getChangeset(csid, reader, searcher, queries, fr, revidStr);
            if (csMatch != null) {
                csMatch.addFileRevision(newMatch);
                matches.add(csMatch);
                csMatches.put(csid, csMatch);
            } else {
                matches.add(newMatch);
            }

        }
        return true;
    }

    private QuickSearchMatch getChangeset(String csid, IndexReader reader, IndexSearcher searcher, EnumMap<Fields, MultiMap<String, Query>> queries, FileRevision fr, String revidStr) throws DbException {
        QuickSearchMatch match = null;
        try {
            // Only the first METADATA document whose CSID field equals csid is used. TermDocs is
            // closed in finally, and an IOException surfaces as DbException.
            TermDocs docs = reader.termDocs(new Term(Fields.CSID.name(0), csid));
            try {
                if (docs.next()) {
                    int docIdCs = docs.doc();
                    Document dCs = searcher.doc(docIdCs);
                    match = new QuickSearchMatch(docs.doc(), dCs, queries, reader, params, eng.getRevisionCache(), false);
                }
            } finally {
                docs.close();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }

        // Without an indexed changeset, the row is built from the FileRevision, fetched now if the
        // caller did not already have it; the result is null if that fails too.
        if (match == null) {
            if (fr == null) {
                fr = getFileRevision(revidStr);
            }
            if (fr != null)
                match = new QuickSearchMatch(fr, params, eng.getRevisionCache());
        }
        return match;
    }

    private FileRevision getFileRevision(String revidStr) throws DbException {
        try {
            // Revision ids outside the int range also fail parseInt and are treated as not found.
            return eng.getRevisionCache().getFileRevision(Integer.parseInt(revidStr));
        } catch (NumberFormatException e) {
            return null;        // not a numeric revision id
        }
    }

    public UrlHelper getRedirectUrl() {
        // On the first page, a single row that is an exact changeset hit or a path leads straight
        // to its changelog or browse URL; every other case gives null.
        if (params.getPage() == 1 && matches.size() == 1) {
            QuickSearchMatch match = matches.get(0);
            UrlHelper url = new UrlHelper();

            if (match.isExactChangesetHit()) {
                url.setUrl("/changelog/" + eng.getName());
                url.putParam("cs", match.getCsid());
                return url;
            } else if (match.isPath()) {
                url.setUrl("/browse/" + eng.getName() + "/" + match.getPathRaw());
                return url;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return matches.toString();
    }
}
