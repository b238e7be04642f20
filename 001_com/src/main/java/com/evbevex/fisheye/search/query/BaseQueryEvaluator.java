/*
 * Evaluates a parsed query in two stages. createQuery3 joins a directory restriction with whatever
 * index query the QueryBuilder makes of the where-clause. evaluate walks those candidate revisions
 * and keeps each one the where-clause's matches accepts. While matching, clauses call back into
 * inQuery, getFileHistory, findTaggedRevision and getFullTextRevids; inQuery and getFullTextRevids
 * cache their work in two maps that evaluate empties before and after each run, so that state
 * lives for a single call. Subclasses supply the revision cache and the Lucene connection.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.search.QueryBuilder;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.quicksearch2.Fields;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.HitCollector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;

/**
 * Runs a query against one repository: the index query built from the from-path and the
 * where-clause gives the candidate revisions, and each candidate is kept when the where-clause
 * matches it.
 */
public abstract class BaseQueryEvaluator {
    /**
     * Keyed by clause object identity. A clause that produced no index query is stored with a null
     * value, which is why inQuery tests containsKey rather than get to learn whether the clause
     * was already built.
     */
    private final Map<Clause, _ItemSpace> clauseSpaces = new IdentityHashMap<Clause, _ItemSpace>();
    /**
     * Phrase-search hits keyed by field.name(), a colon and the searched text, so the same phrase
     * in a different field gets its own entry.
     */
    private final Map<String, Set<Integer>> fullTextRevids = new HashMap<String, Set<Integer>>();

    protected abstract RevisionCache getRevisionCache();

    protected abstract LuceneConnection getLuceneConnection();

    /**
     * Passed to every QueryBuilder and to the directory query, and read by PathClause when it
     * compares paths.
     */
    protected boolean isCaseSensitive() {
        return getRevisionCache().isCaseSensitive();
    }

    protected QueryBuilder createQueryBuilder() {
        return new QueryBuilder(getLuceneConnection().getAnalyzer(), isCaseSensitive());
    }

    protected AndQuery3 createQuery3(FishQuery query) throws IOException, DbException {
        Path fromPath = query.getFromPath();
        // A query with no from-path hands new Path() to findRevisionsUnderDirQuery3 rather than
        // null.
        if (fromPath == null) fromPath = new Path();
        AndQuery3 bq = CommonQuery3Helper.findRevisionsUnderDirQuery3(fromPath, isCaseSensitive());
        Clause where = query.getWhereClause();
        if (where != null) {
            QueryBuilder qb = createQueryBuilder();
            where.accept(qb);
            Query3 q = qb.getQuery();
            // When the QueryBuilder yields no query for the where-clause, only the directory
            // restriction narrows the candidates and matches alone filters them in evaluate.
            if (q != null) bq.addClause(q);
        }
        return bq;
    }

    /**
     * Synchronized because both caches are instance fields shared by every call. They are emptied
     * on entry and again in finally, even when an exception escapes, so results built for one
     * query never answer another.
     */
    public synchronized SearchResults evaluate(FishQuery query) throws DbException {
        clauseSpaces.clear();
        fullTextRevids.clear();
        try {
            RevisionCache cache = getRevisionCache();
            _ItemSpace candidates = createQuery3(query).asItemSpace(cache.getInfDb().get(), getLuceneConnection());
            Clause where = query.getWhereClause();
            List<FileRevision> revs = new ArrayList<FileRevision>();
            _Cu row = _Cu.alloc();
            while (candidates.next(row)) {
                // Each row's first value, narrowed to int, is taken as the revision id; ids for
                // which the cache returns null are skipped.
                FileRevision rev = cache.getFileRevision((int) row.longAt(0));
                // Every candidate still goes through matches, so a clause's own matches code
                // decides the outcome whatever index query was built for it. With no where-clause
                // every found revision is kept.
                if (rev != null && (where == null || where.matches(rev, this))) {
                    revs.add(rev);
                }
            }
            return new SearchResults(query, revs);
        } catch (IOException e) {
            // The message carries the query text that FishQuery.toString rebuilds.
            throw new DbException("error evaluating query " + query, e);
        } finally {
            clauseSpaces.clear();
            fullTextRevids.clear();
        }
    }

    /**
     * @return true when the revision is in the clause's own index query, or the clause has none
     */
    boolean inQuery(Clause clause, FileRevision rev) throws IOException, DbException {
        // The clause's index query is built once, on the first revision it is asked about; later
        // revisions in the same evaluate call reuse the stored space.
        if (!clauseSpaces.containsKey(clause)) {
            QueryBuilder qb = createQueryBuilder();
            clause.accept(qb);
            Query3 q = qb.getQuery();
            clauseSpaces.put(clause, q == null ? null : q.asItemSpace(getRevisionCache().getInfDb().get(), getLuceneConnection()));
        }
        _ItemSpace space = clauseSpaces.get(clause);
        // A null space means the clause had no index query, so every revision passes; otherwise
        // the revision id, widened to long, is checked for presence in the space.
        return space == null || space.exists(_Cu.alloc().append((long) rev.getRevID()));
    }

    FileHistory getFileHistory(FileRevision rev) throws DbException {
        return getRevisionCache().getFileHistory(rev.getPath());
    }

    /**
     * @return the revision of rev's file, on rev's branch, that carries the tag, or null
     */
    FileRevision findTaggedRevision(FileRevision rev, String tag) throws DbException {
        FileHistory hist = getFileHistory(rev);
        // A file without history has no tagged revision.
        if (hist == null) return null;
        for (FileRevision r : hist.getRevisions()) {
            // Returns the first revision, in getRevisions order, that carries the tag and sits on
            // rev's branch. When rev has no branch, the first tagged revision on any branch is
            // returned.
            if (r.getTags().contains(tag) && (rev.getBranch() == null || rev.getBranch().equals(r.getBranch()))) {
                return r;
            }
        }
        return null;
    }

    /**
     * @return the revids of the documents whose field holds the text's words as a phrase
     */
    Set<Integer> getFullTextRevids(final Fields field, String text) throws IOException, DbException {
        String key = field.name() + ":" + text;
        Set<Integer> revids = fullTextRevids.get(key);
        if (revids == null) {
            final Set<Integer> found = new HashSet<Integer>();
            final PhraseQuery pq = new PhraseQuery();
            // The field's first analyzer tokenizes the text, and each token becomes the next
            // position of one phrase. So "null pointer" matches only where those analyzed terms
            // stand adjacent and in that order.
            TokenStream ts = field.Analyzers()[0].tokenStream(field.name(0), new StringReader(text));
            for (Token t = ts.next(); t != null; t = ts.next()) {
                pq.add(new Term(field.name(0), t.term()));
            }
            // Text that yields no tokens runs no search; the empty set is still cached, so the
            // clause matches nothing.
            if (pq.getTerms().length > 0) {
                // CONTENT is searched in the CONTENT index; every other field goes to the DIFFTEXT
                // index.
                LuceneIndexes index = field == Fields.CONTENT ? LuceneIndexes.CONTENT : LuceneIndexes.DIFFTEXT;
                getLuceneConnection().withReader(index, new LuceneConnection.ReaderAction() {
                    public void perform(final IndexReader reader) throws IOException {
                        new IndexSearcher(reader).search(pq, new HitCollector() {
                            public void collect(int doc, float score) {
                                try {
                                    // Each hit's stored revid field is parsed into the set; hits
                                    // without that field are skipped.
                                    String revid = reader.document(doc).get(Fields.REVID.name(0));
                                    if (revid != null) found.add(Integer.valueOf(revid));
                                } catch (IOException e) {
                                    // collect cannot throw a checked exception, so an IOException
                                    // while reading a hit is rethrown unchecked, which ends the
                                    // search.
                                    throw new RuntimeException(e);
                                }
                            }
                        });
                    }
                });
            }
            revids = found;
            fullTextRevids.put(key, revids);
        }
        return revids;
    }
}
