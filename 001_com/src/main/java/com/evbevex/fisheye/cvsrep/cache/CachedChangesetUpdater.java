/*
 * Groups cached CVS revisions into changesets. processSomeChangesets walks the dates stored under
 * the changeset to-do entity. For each date it loads the revisions listed there, sorts them by
 * path and revision, and passes each one to assignToChangeset, collecting the resulting ids in the
 * caller's set. A revision joins the highest existing changeset whose marker matches its comment,
 * branch, lower-cased author and a date up to ten minutes earlier. If that changeset already holds
 * the same path, a new one is created instead. A pass stops at noLaterThan, on a stop request, or
 * after the batch limit.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.cvsrep.cache.infdb.RevInfoEAV;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.AnyLongRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.TermQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CachedChangesetUpdater {
    /**
     * 600*1000 = 600000, which is ten minutes in the millisecond dates that new Date(date) also
     * assumes.
     */
    public static final int CHANGESET_DATE_THRESHOLD = 600*1000;
    /**
     * Checked only before each date, so a date is always finished in full. With 100 revisions
     * done, a following date of 30 revisions still runs, giving 130.
     */
    private static final int BATCH_SIZE = 100;

    private final InfDbRevisionInfoCache mDB;
    private final RepositoryStatus mStatus;

    /**
     * Orders the revisions of one date by path and then by revision, so that grouping does not
     * depend on the order they were stored in.
     */
    private static class RevInfoPathComparator implements Comparator<CvsRevInfo> {
        public static final RevInfoPathComparator INSTANCE = new RevInfoPathComparator();

        public int compare(CvsRevInfo left, CvsRevInfo right) {
            int cmp = left.getPath().compareTo(right.getPath());
            if (cmp != 0) return cmp;
            cmp = left.getCvsRevision().compareTo(right.getCvsRevision());
            return cmp;
        }
    }

    /**
     * Walks the to-do keys. Each key holds the entity, a date, an attribute and a revision id, and
     * datePos marks where the date begins.
     */
    private static class NextDateIterator {
        private final _Cu cu = _Cu.alloc();
        private final _ItemSpace db;
        private final int datePos;

        public NextDateIterator(_ItemSpace db) {
            this.db = db;
            cu.append(RevInfoEAV.E_CSTODO_TO_REVID);
            // Measured after the entity is appended, so next(cu, datePos) keeps the entity fixed
            // and only moves the date part and what follows it.
            datePos = cu.length();
        }

        public boolean hasNextDate() throws DbException {
            try {
                return db.next(cu, datePos);
            } catch (IOException e) {
                throw new DbException(e);
            }
        }

        /**
         * Reads the date at the current position, so it is only meaningful after hasNextDate
         * returned true.
         */
        public long nextDate() {
            return cu.longAt(datePos);
        }

        public IntArrayList nextRevids() throws DbException {
            try {
                // Skips the date and then the attribute to find where the revision id starts.
                int attrPos = cu.skipLong(datePos);
                int revidPos = cu.skipAttribute(attrPos);
                IntArrayList result = new IntArrayList();
                do {
                    int revid = (int)cu.longAt(revidPos);
                    result.add(revid);
                } while (db.next(cu, attrPos));
                return result;
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
    }

    private final SimpleDateFormat mStatusDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final InfinityDbHandle dbh;
    /**
     * Reset at the start of each processSomeChangesets call, so it reflects that call only.
     */
    private boolean foundChanges = false;

    public CachedChangesetUpdater(RepositoryStatus st, InfinityDbHandle dbh, InfDbRevisionInfoCache db) {
        this.mDB = db;
        this.dbh = dbh;
        this.mStatus = st;
    }

    public boolean foundChanges() {
        return foundChanges;
    }


    public void processSomeChangesets(long noLaterThan, Set<String> changesets) throws DbException {
        foundChanges = false;
        process(noLaterThan, changesets);
    }

    private void process(long noLaterThan, Set<String> changesets) throws DbException {

        Logs.APP_LOG.debug("Scanning for changesets");
        // Each call builds a new iterator and therefore starts from the first stored date.
        NextDateIterator dateIterator = new NextDateIterator(dbh.get());

        int numProcessed = 0;

        while (dateIterator.hasNextDate() &&
               !mStatus.isStopRequested() &&
               numProcessed <= BATCH_SIZE) {

            long date = dateIterator.nextDate();

            // This date and everything the iterator yields after it are left for a later call.
            if (date >= noLaterThan) {
                break;
            }

            mStatus.setMessage("scanning for changesets from " + mStatusDateFormat.format(new Date(date)));
            IntArrayList revIds = dateIterator.nextRevids();
            List<CvsRevInfo> revs = new ArrayList<CvsRevInfo>(revIds.size());

            for (int i=0; i<revIds.size(); i++) {
                int revid = revIds.getInt(i);
                CvsRevInfo ri = mDB.findRevInfo(revid);
                // A missing revision is logged and skipped, and the rest of that date is still
                // grouped.
                if (ri == null) {
                    Logs.APP_LOG.error("BUG: unable to insert revision into a changeset: revid=" + revid);
                } else {
                    revs.add(ri);
                }
            }
            // Two revisions of one path in the same date are handled in revision order. The second
            // then finds its path already in the first one's changeset and starts a new changeset.
            Collections.sort(revs, RevInfoPathComparator.INSTANCE);

            for (CvsRevInfo ri : revs) {
                // The set absorbs duplicates when several revisions land in the same changeset.
                changesets.add(assignToChangeset(ri).toString());
                foundChanges = true;
                ++numProcessed;
            }
        }
    }

    private CvsCSID assignToChangeset(CvsRevInfo ri) throws DbException {
        try {
            // The window includes both ends. A revision at 1,000,000 matches markers dated 400,000
            // through 1,000,000.
            long minDate = ri.getDate() - CHANGESET_DATE_THRESHOLD;
            long maxDate = ri.getDate();

            AndQuery3 q = new AndQuery3();

            // Only changeset marker revisions are candidates, and every other clause narrows that
            // set.
            q.addClause(new TermQuery3(RevInfoEAV.E_ISCSMARKER_TO_REVID, true, RevInfoEAV.A_REVID));
            long cmtid = mDB.getCommentId(ri.getComment());
            q.addClause(new TermQuery3(CommonSchema.E_COMMENT_ID_TO_REVID, cmtid, null));
            q.addClause(new TermQuery3(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, ri.getBranch(), null));

            String author = ri.getAuthor();
            // A null author is treated as empty. Lower-casing with Locale.US makes the match
            // case-insensitive and independent of the default locale.
            if (author == null) author = "";
            q.addClause(new TermQuery3(CommonSchema.E_AUTHOR_TO_REVID, author.toLowerCase(Locale.US), null));


            q.addClause(new AnyLongRangeQuery3(CommonSchema.E_DATE_TO_REVID, minDate, true, maxDate, true));

            CvsCSID destcs = null;

            // pick the highest matching changeset id
            _ItemSpace ids = q.asItemSpace(dbh.get(), null);
            _Cu cu = _Cu.alloc();
            // Each hit's revision id is at position 0. Its changeset id is parsed and compared,
            // and the largest one is kept.
            while (ids.next(cu)) {
                int csrevid = (int)cu.longAt(0);
                CvsRevInfo csri = mDB.findRevInfo(csrevid);
                CvsCSID cs = CvsCSID.parse(csri.getChangeSetId());
                if (destcs==null || destcs.compareTo(cs) < 0) {
                    destcs = cs;
                }
            }

            // destcs was not null, but it contains a change on the same path, so it is a different commit - don't use it
            if (destcs != null && mDB.changesetContainsPath(destcs, ri.getPath())) {
                destcs = null;
            }

            // Reached when nothing matched or the match was rejected, so the revision starts a new
            // changeset.
            if (destcs == null) {
                destcs = mDB.createNewChangeSetID(ri);
            }
            if (Logs.PERF_LOG.isDebugEnabled()) {
                Logs.PERF_LOG.debug(" " + destcs + " -> " + ri.getRevInfoKey());
            }
            // Records the single revision under the chosen id. The id is returned so the caller
            // can collect it.
            mDB.appendToChangeSet(destcs, Collections.singletonList(ri));
            return destcs;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
