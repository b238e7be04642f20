/*
 * Finds ids of changesets whose revisions touch one file, one directory's direct entries or a
 * whole subtree, within the date and changeset bounds from RecentChangesParams and up to a maximum
 * count. findRecentChangeSets builds the set of matching revids, and traverseByDate walks the
 * date-to-revid index from one date bound toward the other, mapping each matching revid through
 * the subclass's extractResult. Results that share a date wait in pendingResults until the date
 * changes, so sortDateResults can order them; finalizeResults flushes the last date.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.util.CompareUtil;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.obfuscate.idbkexg52._AndSpace;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;
import com.evbevex.obfuscate.idbkexg52._ItemSubspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class RecentChangesSearcher {
    private final Path searchDir;
    /**
     * 0 walks from the newest date down; any other value walks oldest first, and only 1 has its
     * final list reversed.
     */
    private final int mSearchDirection;

    private final int mMaxReturn;
    private long mMinDate;
    private long mMaxDate;
    private final ChangeSet mMaxChangeset;
    private final ChangeSet mMinChangeset;
    private final LinkedHashSet<String> mResults;
    private final _ItemSpace db;
    private _ItemSpace mMatchingRevids;
    private final RecentChangesParams params;
    private final LuceneConnection conn;
    private String mLastChangeset = null;
    private long lastDate;
    private LinkedHashSet<String> pendingResults;
    private boolean caseSensitive;

    public RecentChangesSearcher(LuceneConnection conn, _ItemSpace db, RecentChangesParams params,
                                 DirInfo di, boolean caseSensitive) {
        this.conn = conn;
        this.db = db;
        this.params = params;

        this.mMinDate = params.getMinDate();
        this.mMaxDate = params.getMaxDate();
        this.mMaxReturn = params.getMaxReturn();
        this.searchDir = params.getPath();
        this.mMaxChangeset = params.getMaxChangeset();
        this.mMinChangeset = params.getMinChangeset();
        this.mSearchDirection = params.getSearchDirection();
        this.caseSensitive = caseSensitive;

        // Initial capacity is capped at 1001, so a very large maximum does not presize a huge
        // table.
        this.mResults = new LinkedHashSet<String>(Math.min(mMaxReturn, 1000) + 1);
        this.pendingResults = new LinkedHashSet<String>(5);
        // -1 means no date seen yet; the first accepted changeset then flushes an empty pending
        // set.
        this.lastDate = -1;

        // Changeset bounds tighten the date window, e.g. a max date of 500 with a max changeset
        // dated 300 becomes 300.
        if (mMaxChangeset != null) {
            mMaxDate = Math.min(mMaxDate, mMaxChangeset.getDate());
        }
        if (mMinChangeset != null) {
            mMinDate = Math.max(mMinDate, mMinChangeset.getDate());
        }
        // For a non-root directory with known subtree dates, the window is clamped to that range.
        // If the ranges do not overlap, min exceeds max and the walk stops at the first date it
        // reads.
        if (di != null) {
            if (!searchDir.isRoot()) {
                MinMaxLongRange range = di.getSubTreeDateRange();
                if (range.isSet()) {
                    mMaxDate = Math.min(mMaxDate, range.getMax());
                    mMinDate = Math.max(mMinDate, range.getMin());
                }
            }
        }
    }


    /**
     * Finds the changesets touching the searched file or directory, within the
     * configured date and changeset bounds.
     *
     * @return a non-null list of results
     */
    public List<String> findRecentChangeSets() throws DbException, IOException {
        long t0 = System.currentTimeMillis();
        AndQuery3 q;
        // A file takes priority; otherwise the recursive flag chooses between the whole subtree
        // and direct entries only.
        if (params.getFile() != null) {
            q = CommonQuery3Helper.findRevisionsAtPathQuery3(params.getFile(), isCaseSensitive());
        } else if (params.isRecursive()) {
            q = CommonQuery3Helper.findRevisionsUnderDirQuery3(searchDir, isCaseSensitive());
        } else {
            q = CommonQuery3Helper.findRevisionsInDirQuery3(searchDir, isCaseSensitive());
        }
        Query3 constraint = params.getConstraint();
        if (constraint != null) {
            q.addClause(constraint);
        }
        long t1 = System.currentTimeMillis();
        // Must be built before traverseByDate, which combines it with each date's revids.
        mMatchingRevids = q.asItemSpace(db, conn);
        long t2 = System.currentTimeMillis();
        traverseByDate(db);
        long t3 = System.currentTimeMillis();

        List<String> results = new ArrayList<String>(mResults.size());
        for (String csid : mResults) {
            results.add(csid);
        }
        // The walk ran oldest first, so reversing gives newest first.
        if (mSearchDirection == 1) {
            Collections.reverse(results);
        }
        long t4 = System.currentTimeMillis();
        if (Logs.PERF_LOG.isDebugEnabled()) {
            Logs.PERF_LOG.debug("findRecentChangeSets()  on " + searchDir + " nresults=" + results.size() + " in "
                    + (t1 - t0) + "ms + " + (t2 - t1) + "ms using " + q + " + " + (t3 - t2) + "ms + " + (t4 - t3) + "ms");
        }
        return results;
    }


    /**
     * Traverse db by date, looking for matching revids and adding their changesets
     * to mResults (if not already present). The caller should have already initialised
     * mMatchingRevids to the set of all possible matching revids.
     */
    private void traverseByDate(_ItemSpace db) throws DbException, IOException {
        long startTerm;
        long endTerm;
        boolean forward;

        // Direction 0 starts at the max date and moves backward toward the min.
        if (mSearchDirection == 0) {
            startTerm = mMaxDate;
            endTerm = mMinDate;
            forward = false;
        } else {
            startTerm = mMinDate;
            endTerm = mMaxDate;
            forward = true;
        }
        _Cu cu = _Cu.alloc();
        cu.append(CommonSchema.E_DATE_TO_REVID);
        int pl = cu.length();
        cu.append(startTerm);
        if (!forward) {
            cu.appendInfinity();
        }
        _Cu revidCu = _Cu.alloc();
        _AndSpace union = new _AndSpace();

        // Each outer pass handles one date's entries; it stops when the index runs out or the
        // result cap is reached.
        while (db.move(cu, pl, false, forward, false) >= 0 && mResults.size() < mMaxReturn) {
            int p = pl;
            long currentdate = cu.longAt(p);
            // Passing the far bound ends the walk, e.g. walking backward with endTerm 100, a date
            // of 99 stops it.
            if (forward ? currentdate > endTerm : currentdate < endTerm) {
                break;
            }
            p = cu.skipLong(p);
            // Cutting the key after the date makes the subspace cover every revid stored under
            // that date.
            cu.setLength(p);
            _ItemSubspace revidsAtDate = new _ItemSubspace(db, cu);
            union.clearInputs();
            union.add(mMatchingRevids).add(revidsAtDate);
            revidCu.clear();
            while (union.next(revidCu)) {
                int revid = (int) revidCu.longAt(0);
                addToResults(extractResult(revid), currentdate);
                // The cap can be reached partway through a date, so remaining revids for that date
                // are skipped.
                if (mResults.size() >= mMaxReturn) break;
            }
            // The key is stepped past the current date, so the next move lands on the following
            // date in the walk's direction.
            if (forward) {
                cu.incrementSuffix(pl);
            } else {
                cu.decrementSuffix(pl);
            }
        }
        finalizeResults();
    }

    /**
     * Moves the pending results of the last date into the results, up to the limit
     */
    private void finalizeResults() {
        // At the cap the pending batch is dropped. Pending ids are never already in mResults, so
        // the sum below is exact: if all fit they are added together, otherwise one at a time
        // until the cap.
        if (mResults.size() < mMaxReturn) {
            Collection<String> pending = sortDateResults(lastDate, pendingResults, mSearchDirection);
            if (mResults.size() + pendingResults.size() <= mMaxReturn) {
                mResults.addAll(pending);
            } else {
                for (String csid : pending) {
                    mResults.add(csid);
                    if (mResults.size() >= mMaxReturn) {
                        return;
                    }
                }
            }
        }
        pendingResults.clear();
    }

    /**
     * Rejects null, the changeset just added, ids already stored or pending, and ids outside
     * either changeset bound. A new date flushes the previous date's sorted batch into mResults
     * before the id starts a new batch.
     */
    private void addToResults(String csid, long date) {
        if (csid == null) return;
        // A cheap check against the previous accepted id before the two set lookups.
        if (csid.equals(mLastChangeset)) return;
        if (mResults.contains(csid) || pendingResults.contains(csid)) {
            return;
        }

        if (mMaxChangeset != null &&
                !checkBound(mMaxChangeset, csid, date, params.isMaxChangesetInclusive(), true)) {
            return;
        }
        if (mMinChangeset != null &&
                !checkBound(mMinChangeset, csid, date, params.isMinChangesetInclusive(), false)) {
            return;
        }
        if (date != lastDate) {
            mResults.addAll(sortDateResults(lastDate, pendingResults, mSearchDirection));
            lastDate = date;
            pendingResults.clear();
        }
        pendingResults.add(csid);
        mLastChangeset = csid;
    }

    /**
     * Allows ordering within a single day to be implemented
     */
    protected Collection<String> sortDateResults(long date, Set<String> csids, int searchDirection) {
        // The default keeps insertion order; subclasses may override it, for example to use
        // doDateSort.
        return csids;
    }

    /**
     * Parses each id as a long and sorts ascending, or descending when the direction is 0:
     * {"12","3","7"} gives 12, 7, 3 for direction 0 and 3, 7, 12 otherwise. Ids that compare equal
     * collapse to one entry.
     */
    protected static Collection<String> doDateSort(long date, Set<String> csids, final int searchDirection) {
        SortedSet<String> sorted = new TreeSet<String>(new Comparator<String>() {
            public int compare(String o1, String o2) {
                long l1 = Long.valueOf(o1);
                long l2 = Long.valueOf(o2);
                int result = (int) (l1 - l2);
                if (searchDirection == 0) {
                    result = -result;
                }
                return result;
            }
        });
        sorted.addAll(csids);
        return sorted;
    }

    /**
     * An id equal to the bound returns the inclusive flag. Otherwise dates decide, and ids are
     * compared only on a date tie. For a max bound (lt true) dated 200, an id dated 190 passes and
     * one dated 210 fails.
     */
    private static boolean checkBound(ChangeSet bound, String csid, long date, boolean inclusive, boolean lt) {
        int idcmp = CompareUtil.compare(csid, bound.getId());
        if (idcmp == 0) {
            return inclusive;
        }
        int datecmp = CompareUtil.compareTo(date, bound.getDate());
        if (datecmp == 0) {
            datecmp = idcmp;
        }
        return lt ? datecmp < 0 : datecmp > 0;
    }

    /**
     * Maps a revid to a result id; a null return is ignored by addToResults.
     */
    protected abstract String extractResult(int revid) throws IOException, DbException;

    public boolean isCaseSensitive() {
        return caseSensitive;
    }
}
