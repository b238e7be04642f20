/*
 * Merges several Lucene result lists into one stream ordered by score. Each HitList is a cursor
 * over one Hits object. A TreeSet keeps the cursors sorted by the score of their next hit, and
 * next() takes the best cursor, returns its hit and puts the cursor back if hits remain.
 * HitListAntGlob skips hits whose path matches none of the glob patterns in QuickSearchParams. The
 * object is its own iterator, so iterating it consumes it.
 */
package com.evbevex.fisheye.search.quicksearch2;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneIndexes;

import java.io.IOException;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.Query;

/**
 * A collection of sorted lists of hits from lucene
 *
 * Provides an iterator that returns the next result from the lists.  Repeatedly calling next() will
 * return the next result in score order from the result lists.
 */
public class HitLists implements Iterator<HitLists.Hit>, Iterable<HitLists.Hit> {
    /**
     * Sorted by compareTo, highest next score first. A cursor's key changes when it advances, so
     * it must be removed before advancing and re-added afterwards.
     */
    SortedSet<HitList> hitLists = new TreeSet<HitList>();

    public void add(Hits hits, LuceneIndexes index, Query query) {
        // Empty result lists are dropped so that every stored cursor has a hit.
        if (hits.length() > 0) {
            hitLists.add(new HitList(hits, index, query));
        }
    }

    public void add(Hits hits, LuceneIndexes index, QuickSearchParams params, Query query) {
        if (hits.length() > 0) {
            // The constructor may skip every hit if none matches a glob, so the cursor is added
            // only if a match remains.
            HitList list = new HitListAntGlob(hits, index, params, query);
            if (list.hasNext()) {
                hitLists.add(list);
            }
        }
    }

    public boolean hasNext() {
        return hitLists.size() > 0;
    }

    /**
     * Returns null, rather than throwing, when nothing is left or a read fails. On failure the
     * cursor has already been removed, so its remaining hits are lost. Example: with next scores
     * 0.9 and 0.7, the 0.9 cursor is taken; if its next score is 0.5 it is reinserted behind the
     * 0.7 one.
     */
    public Hit next() {
        if (!hasNext()) {
            return null;
        }
        HitList hits = hitLists.first();
        // Must come before getNext: once the cursor advances, its sort key no longer matches its
        // place in the set.
        hitLists.remove(hits);
        try {
            Hit doc = hits.getNext();
            if (hits.hasNext()) {
                hitLists.add(hits);
            }
            return doc;
        }
        catch (IOException e) {
            Logs.APP_LOG.debug("Error reading lucene result", e);
            return null;
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public Iterator<Hit> iterator() {
        return this;
    }

    private static class HitList implements Comparable<HitList> {
        private static final AtomicLong SEQUENCE = new AtomicLong();
        /**
         * Orders lists whose next scores are equal, so none is taken as a duplicate.
         */
        private final long order = SEQUENCE.getAndIncrement();
        protected Hits hits;
        /**
         * Starts at -1 so that the constructor's incIndex moves it to 0, or for the glob subclass
         * to the first matching hit.
         */
        protected int index = -1;
        protected LuceneIndexes luceneIndex;
        protected Query query;

        /**
         * Used by the subclass, which sets the fields itself and then calls incIndex.
         */
        protected HitList() {
        }

        public HitList(Hits hits, LuceneIndexes luceneIndex, Query query) {
            this.hits = hits;
            this.luceneIndex = luceneIndex;
            this.query = query;
            incIndex();
        }

        protected void incIndex() {
            index++;
        }

        public int compareTo(HitList hitList) {
            try {
                // The reversed subtraction puts higher scores first: if this cursor's score is 0.4
                // and the other's 0.8, the signum is 1, so this cursor sorts later. An exhausted
                // cursor scores 0. Ties fall back to creation order, and a read error gives 0.
                int result = (int) Math.signum(hitList.nextScore() - nextScore());
                if (result != 0) {
                    return result;
                }
                return order < hitList.order ? -1 : (order == hitList.order ? 0 : 1);
            }
            catch (IOException e) {
                Logs.APP_LOG.debug("Error reading lucene result", e);
                return 0;
            }
        }

        /**
         * Builds the hit at the current position and then advances, which in the glob subclass
         * skips ahead to the next match.
         */
        public Hit getNext() throws IOException {
            if (hasNext()) {
                Hit doc = new Hit(hits.doc(index), hits.id(index), luceneIndex, query);
                incIndex();
                return doc;
            }
            return null;
        }

        public float nextScore() throws IOException {
            if (hasNext()) {
                return hits.score(index);
            }
            return 0;
        }

        public boolean hasNext() {
            return index < hits.length();
        }
    }

    private static class HitListAntGlob extends HitList {
        private QuickSearchParams params;

        public HitListAntGlob(Hits hits, LuceneIndexes luceneIndex, QuickSearchParams params, Query query) {
            this.hits = hits;
            this.luceneIndex = luceneIndex;
            this.params = params;
            this.query = query;
            incIndex();
        }

        /**
         * Advances one step, then keeps skipping until a hit's stored "path_0" + "/" +
         * "filename_0" matches a glob. If no hit matches, index ends equal to the number of hits.
         */
        protected void incIndex() {
            index++;
            try {
                while (hasNext()) {
                    Document doc = hits.doc(index);
                    String path = doc.get(Fields.PATH.name(0)) + "/" + doc.get(Fields.FILENAME.name(0));
                    String path2 = path;
                    // Match the path both with and without a leading slash.
                    if (path.startsWith("/")) {
                        path2 = path.substring(1);
                    }
                    if (params.matchesAnyGlob(path) || params.matchesAnyGlob(path2)) {
                        return;
                    } else {
                        index++;
                    }
                }
            } catch (IOException e) {
                Logs.APP_LOG.debug("Error reading lucene result", e);
                // Marks the cursor exhausted so that hasNext reports false and the list is not
                // reinserted.
                index = hits.length();
            }
        }
    }


    /**
     * One result: the stored document, its Lucene document id, and the index and query that
     * produced it.
     */
    public static class Hit {
        public final Document doc;
        public final int id;
        public final LuceneIndexes index;
        public final Query query;

        public Hit(Document doc, int id, LuceneIndexes index, Query query) {
            this.doc = doc;
            this.id = id;
            this.index = index;
            this.query = query;
        }
    }
}
