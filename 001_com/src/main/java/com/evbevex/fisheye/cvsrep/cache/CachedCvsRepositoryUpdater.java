/*
 * Drives the refresh of one CVS repository's revision cache. fullSlurp walks every directory from
 * the root, passing each one to a CachedDirUpdater that writes into a single
 * MutableRevisionInfoCache, then scans for changesets, commits and recalculates author blame.
 * scanForChangesets and scanDir each run one part of that work on its own. All three share the
 * RepositoryStatus refreshing flag, claimed inside synchronized (this), so on one updater only one
 * of them runs at a time and a second caller returns at once. Each also returns early once a stop
 * is requested, and foundChanges keeps accumulating across calls until resetFoundChanges clears
 * it.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.CvsRepositoryConfig;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AuthorLinecountCalculator;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;
import com.evbevex.fisheye.rep.impl.UpgradeDataFilenameSearch;
import com.evbevex.fisheye.util.Disposer;

import java.util.HashSet;
import java.util.Set;

public class CachedCvsRepositoryUpdater {
	private final CvsRepository rep;
	private final CvsHistoryChangeDetector mDetector;
	/**
	 * Counts the directories visited by the current fullSlurp walk; it is reset to zero at the
	 * start of each walk and read by the status messages and the final console log.
	 */
	private int					dirCount;
	private final RepositoryStatus mStatus;
	private boolean      foundChanges = false;  // set whenever there is something to index
    private final CvsRepositoryEngine rcfg;

    public CachedCvsRepositoryUpdater(final CvsRepositoryEngine aCfg) {
        rcfg = aCfg;
        mStatus = rcfg.getStatus();
		rep = rcfg.getRepository();
        CvsRepositoryConfig cfg = rcfg.getCvsCfg();
        // The detector receives a reference back to this updater, along with the history file, the
        // full-scan period and the prefix to strip from history paths.
        mDetector = new CvsHistoryChangeDetector(this,
			cfg.getHistoryFile(), cfg.getFullScanPeriod(), cfg.getHistoryStripPrefix());
		mDetector.setCacheListener(rcfg.makeCachedCvsRepository().getEventMulticaster());
		// Because the flag starts false, the first fullSlurp after construction logs its start and
		// finish to the console.
		mStatus.setDoneFullSlurp(false);
	}

	public CvsHistoryChangeDetector getDetector() {
		return mDetector;
	}

   /**
    * Only the scans raise this flag, and they only ever OR into it, so it stays true until
    * resetFoundChanges is called.
    */
   public boolean foundChanges() {
       return foundChanges;
   }

   public void resetFoundChanges() {
       foundChanges = false;
   }

    public void requestFullscan() {
		Logs.APP_LOG.info("fullscan requested on "+rep.getName());
		mDetector.requestFullscan();
	}

	public RepositoryStatus getStatus() {
		return mStatus;
	}

	/**
	 * reads all revinfos from the rcs files into cache - part of slurping
	 * algo
	 *
	 * @throws com.evbevex.fisheye.rep.DbException
	 */
	public void fullSlurp(long slurpStartTime) throws DbException {
		if (mStatus.isStopRequested())
			return;

		MutableRevisionInfoCache db = null;
        // The refreshing check and set happen together under the lock, so two threads using this
        // updater cannot both get past it; the finally block releases the flag.
        synchronized (this) {
            if (mStatus.isRefreshing())
                return;
            mStatus.setRefreshing(true);
        }
		try {
			// get dir info and rev infos
			if (!mStatus.isDoneFullSlurp()) {
                Logs.CONSOLE.info("starting initial scan of repository ["+rcfg.getName()+"]");
			}
			Logs.PERF_LOG.info("processing /" + rcfg.getName());
			long t0 = System.currentTimeMillis();


			// If makeDataCacheUpdater throws, db stays null, so the finally block skips the commit
			// but still recalculates blame and marks the full slurp as done.
			db = rcfg.makeDataCacheUpdater();
			dirCount = 0;
			scanDirAndFiles(db, new Path());
			long t1 = System.currentTimeMillis();
			Logs.PERF_LOG.info("done " + rep.getName() + ", slurp time = " + (t1 - t0) + "ms");
			// A stop during the walk skips the changeset scan, and the finally block still commits
			// whatever the partial walk wrote.
			if (mStatus.isStopRequested())
				return; // no point in continuing

			// scan for changesets
			scanChangesets(slurpStartTime,  db);
			long t2 = System.currentTimeMillis();
			// isDoneFullSlurp is set only in the finally block below, so this message appears only
			// while no fullSlurp has yet completed.
			if (!mStatus.isDoneFullSlurp()) {// first complete slurp finished
                // The elapsed time uses integer division, so for example 2500 ms is logged as 2s.
                Logs.CONSOLE.info("finished initial scan of repository ["+rcfg.getName()+
                        "] (visited " + dirCount + " directories)" +
                        " in " + ((t2-t0)/1000) + "s");
			}
        } finally {
			// This runs after a stop or an exception too. Author blame is recalculated and the
			// full-slurp flag is set even when the walk did not finish. Blame runs after the
			// commit.
			mStatus.setRefreshing(false);
			mStatus.setMessage("");
			if (db != null)
				db.commit();
			db = null;
			calculateAuthorBlame();
			// full scan completed
			mStatus.setDoneFullSlurp(true);
		}

	}

	/**
	 * Runs only the changeset step, with no directory walk and no author blame, and leaves the
	 * done-full-slurp flag unchanged.
	 */
	public void scanForChangesets(long slurpStartTime) throws DbException {
		if (mStatus.isStopRequested())
			return;

		MutableRevisionInfoCache db = null;
		synchronized (this) {
			if (mStatus.isRefreshing())
				return;
			mStatus.setRefreshing(true);
		}
		try {
			db = rcfg.makeDataCacheUpdater();
			scanChangesets(slurpStartTime,  db);
        } finally {
			mStatus.setRefreshing(false);
			mStatus.setMessage("");
			if (db != null)
				db.commit();
			db = null;
		}
	}

	private void scanChangesets(final long slurpStartTime, final MutableRevisionInfoCache aDB)
            throws DbException {
        long t0 = System.currentTimeMillis();
		// The Disposer thread instance is pushed before the scan and popped in finally, so the
		// thread's stack stays balanced even if the scan throws.
		Disposer.pushThreadInstance();
        Set<String> changesets = new HashSet<String>();
		try {
			mStatus.setMessage("scanning for changesets");
			// The cache adds the id of each changeset it touches to the set, and the boolean it
			// returns is ORed in so that an earlier true is never lost.
			foundChanges |= aDB.scanForChangesets(slurpStartTime, getStatus(), changesets);
		} finally {
			Disposer.popThreadInstance();
		}
        long t1 = System.currentTimeMillis();
        Logs.PERF_LOG.info(rep.getName() + ": changesets scanned in " + (t1 - t0) + "ms");

        //mark them for metadata update 
        if (changesets.size() > 0) {
            // Only the changesets collected above are queued for metadata indexing; an empty set
            // skips indexing entirely.
            rcfg.makeCachedCvsRepository().getIndex().indexMetaData(changesets, rcfg.makeCachedCvsRepository());
        }
	}

	/**
	 * Scans the files of a single directory without recursing into it, and returns quietly when
	 * the path is not a directory.
	 */
	public void scanDir(final Path aPath) throws DbException {
		if (mStatus.isStopRequested())
			return;
		synchronized (this) {
			if (mStatus.isRefreshing())
				return;
			mStatus.setRefreshing(true);
		}
        // The refresh claim is taken before the isDir check, so the outer finally releases it on
        // every path out, including the early return.
        try {
            if (!rep.isDir(aPath))
                return;
            MutableRevisionInfoCache db = null;
            try {
                db = rcfg.makeDataCacheUpdater();
                scanDir(db, aPath);
                // foundChanges is set true even when the directory updater reports no change.
                foundChanges = true;
            } finally {
                if (db != null)
                    db.commit();
                db = null;
            }
        } finally {
            mStatus.setRefreshing(false);
            mStatus.setMessage("");
        }
	}

	/**
	 * Optimizing does not take the refreshing flag, so it can overlap a scan.
	 */
	public void optimize() throws DbException {
		mStatus.setMessage("Optimizing index");
        try {
            long t0 = System.currentTimeMillis();
            rcfg.getLuceneConnection().optimize();
            long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.info(rcfg.getName() + " index optimized in " + (t1 - t0) + "ms");
        } finally {
            mStatus.setMessage("");
        }
	}

	/**
     * Process a directory and its child directories recursively,
     * return true if changes made to cache
     */
    private boolean scanDirAndFiles(MutableRevisionInfoCache aDB, Path aPath) throws DbException {
		// The counter is incremented before this directory is processed, so the status message
		// already includes the current directory.
		dirCount++;
		mStatus.setMessage("processing " + rep.getName() + ":" + aPath.abbreviate(50) + " (" + dirCount
			+ " dirs so far)");
		// The directory's own files are processed before its children, which gives a depth-first
		// walk in pre-order.
		boolean updated = scanDir(aDB, aPath);

		// scan child dirs
		Path[] dirs = rep.listDirs(aPath);
		for (Path child : dirs) {
			// A stop is checked between children, and the result gathered so far is returned.
			if (mStatus.isStopRequested())
				return updated;
			updated |= scanDirAndFiles(aDB, child);
		}
		dirs = null;
		foundChanges |= updated;
		return updated;
	}

	/**
     * Process all files in a directory. Changes only!
     */
    private boolean scanDir(MutableRevisionInfoCache aDB, Path aPath) throws DbException {
		final boolean updated;
		CachedDirUpdater updater;
		try {
			long t0 = System.currentTimeMillis();
			Disposer.pushThreadInstance();
			// A new CachedDirUpdater is created for each directory and dropped once scanPhase1
			// returns, so none is kept between directories.
			updater = new CachedDirUpdater(aPath, rcfg, aDB, mStatus);
			updated = updater.scanPhase1();
			updater = null;
			long t1 = System.currentTimeMillis();

			Logs.PERF_LOG.info(" processed /" + rep.getName() + ":" + aPath
				+ " in " + (t1 - t0) + "ms " + (updated ? "was updated" : "no change"));

		} finally {
			Disposer.popThreadInstance();
		}
		// foundChanges is set here as well, so every caller records the change, including a
		// stopped walk that returns before the line that ORs it in higher up.
		foundChanges |= updated;
		return updated;
	}

	public void pingSlurp() {
		mDetector.ping();
	}

    /**
     * The filename-search data is upgraded first, then the buckets are initialised and upgraded,
     * and the Lucene quicksearch check runs last.
     */
    public void upgrade() throws DbException {
        CachedCvsRepository cache = rcfg.makeCachedCvsRepository();
        UpgradeDataFilenameSearch up = new UpgradeDataFilenameSearch(
                rcfg.getName(),
                getStatus(),
                cache.getInfDb(),
                cache.getCommonStringTables(),
                rcfg.makeCachedCvsRepository().isCaseSensitive());
        up.upgradeIfNecessary();
        up.initAndUpgradeBuckets(cache);
        upgradeLuceneQuicksearch(cache);
    }

    private void upgradeLuceneQuicksearch(CachedCvsRepository cache) throws DbException {
        CommonUtilDAO dao = new CommonUtilDAO(cache.getInfDb(), cache.getCommonStringTables());
        // reindex metadata unless the stored indexing phase is already 7
        if (dao.getLongProperty(CommonProperties.INDEXING_PHASE, -1L) != 7L) {
            cache.getIndex().reindexMetadata(cache);
            dao.setLongProperty(CommonProperties.INDEXING_PHASE, 7L);
        }
    }

    /**
     * Calculates the authorLinesCurrent data for the repository.
     */
    public void calculateAuthorBlame() throws DbException {
        // A new calculator is built on every call and computes blame for the whole repository.
        AuthorLinecountCalculator calc = new AuthorLinecountCalculator(rcfg);
        calc.calcBlame();
    }
}
