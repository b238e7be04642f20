/*
 * Records per-day line count and revision count changes for one repository in an InfinityDB store,
 * and reads them back as bucket collections for pie and XY charts. Each public write turns its
 * date into a day bucket using the time zone stored in the database. Every write then clears the
 * result cache and passes an insert parameter set to a new InsertIterator, which starts at the
 * root directory. Reads go through getBuckets, which caches collected sums in a static LRU cache
 * keyed by repository name plus the parameter string. reloadFromRevisionCache wipes the stored
 * data and rebuilds it from a revision cache.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AuthorLinecountCalculator;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.LRUCache;
import com.evbevex.fisheye.util.LRUCacheStrong;
import com.evbevex.fisheye.util.SumMap;
import com.evbevex.fisheye.util.Timer;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Stores and retrieves per-period line count and revision count buckets for a repository.
 */
public class BucketGraph {

    /**
     * Every read and write here goes through this connector, and it is also handed to each Dir
     * built for insertion, collection or dumping.
     */
    private final InfinityDBConnector con;

    public BucketGraph(InfinityDbHandle dbh, String repname, boolean caseSensitive, CommonStringTables commonStringTables) {
        con = new InfinityDBConnector(dbh, repname, caseSensitive, commonStringTables);
        this.repname = repname;
    }

    public void commit() throws DbException {
        con.commitDB();
    }

    /**
     * Buckets are always stored at day granularity, and the read methods pass this same unit to
     * the pie and XY builders so they read bucket numbers the same way.
     */
    private final PeriodUnit periodSlurp = PeriodUnit.DAY;
    private final String repname;

    private void addRevision(Path path, String branch, Date date, int linecountChange, int numRevisions, String commitAuthor, boolean isTrunklike) throws DbException {
        // The bucket is computed in the zone stored in the database, not the JVM default zone, so
        // changing the stored zone changes which day a commit falls in.
        int bucket = new Period(periodSlurp, date, getTimeZone()).getBucket();
        // The cache is static and shared by every repository, so one write drops cached results
        // for all of them; without this, getBuckets could keep returning sums that lack this
        // revision.
        bucketCache.expireAll();

        // Insertion always starts at the root path whatever the revision's path, and -1 is passed
        // to InsertIterator as is.
        new InsertIterator().insert(new Dir(new Path(), con), new ParameterSetInsert(path, branch, bucket, linecountChange, numRevisions, commitAuthor, isTrunklike), -1);

    }

    /**
     * This should only be used for cases when a single linecount change is being added, hence sets revcount to 1
     */
    public void addRevision(Path path, String branch, Date date, int linecountChange, String commitAuthor, boolean isTrunklike) throws DbException {
        addRevision(path, branch, date, linecountChange, 1, commitAuthor, isTrunklike);
    }

    /* Internal only */
    void addRevision(Path path, String branch, int bucket, int linecountChange, String commitAuthor, boolean isTrunklike) throws DbException {
        // These internal overloads take a ready bucket number, so they skip the date and time zone
        // conversion, and they always count exactly one revision.
        bucketCache.expireAll();

        new InsertIterator().insert(new Dir(new Path(), con), new ParameterSetInsert(path, branch, bucket, linecountChange, 1, commitAuthor, isTrunklike), -1);
    }

    public void addRevision(Path path, String branch, Date date, SumMap<String> linecountByAuthor, String commitAuthor, boolean isTrunklike, int revcount) throws DbException {
        int bucket = new Period(periodSlurp, date, getTimeZone()).getBucket();
        bucketCache.expireAll();

        // The argument order differs from the single-count form: the per-author map comes before
        // the author, and the revision count comes after it.
        new InsertIterator().insert(new Dir(new Path(), con), new ParameterSetInsert(path, branch, bucket, linecountByAuthor, commitAuthor, revcount, isTrunklike), -1);
    }

    /* Internal only */
    void addRevision(Path path, String branch, int bucket, SumMap<String> linecountByAuthor, String commitAuthor, boolean isTrunklike) throws DbException {
        bucketCache.expireAll();

        new InsertIterator().insert(new Dir(new Path(), con), new ParameterSetInsert(path, branch, bucket, linecountByAuthor, commitAuthor, 1, isTrunklike), -1);
    }

    public CalculatedBucketGraphPie getPieData(ParameterSetRetrieve params, Date date, RenamingRules renameRules) throws DbException {
        BucketDataCollection bucketsAll = getBuckets(params);
        return new CalculatedBucketGraphPie(date, bucketsAll, periodSlurp, getTimeZone(), renameRules);
    }

    public CalculatedBucketGraphPie getPieData(ParameterSetRetrieve params, Date date, RenamingRules renameRules, int maxItems) throws DbException {
        BucketDataCollection bucketsAll = getBuckets(params);
        return new CalculatedBucketGraphPie(date, bucketsAll, periodSlurp, getTimeZone(), renameRules, maxItems);
    }

    public CalculatedBucketGraphXY getXYSeries(ParameterSetRetrieve params, int width) throws DbException {
        // Mini chart defaults: no start or end date, no renaming rules, maxItems of 1 and isChange
        // false.
        return getXYSeries(params, width, null, null, true, null, 1, false);
    }
    
    public CalculatedBucketGraphXY getXYSeries(ParameterSetRetrieve params, PeriodUnit periodGraph) throws DbException {
        BucketDataCollection bucketsAll = getBuckets(params);
        BucketData buckets = bucketsAll.getFirst();
        // Only the first collection is checked for emptiness here, while the wider overload below
        // checks collectionCount instead.
        if (buckets.size() == 0) return new CalculatedBucketGraphXY();
        return new CalculatedBucketGraphXY(getTimeZone(), bucketsAll, params.isTrunkLike(), periodSlurp, periodGraph, repname, 1, null);
    }


    public CalculatedBucketGraphXY getXYSeries(ParameterSetRetrieve params,
                                               int width, Date startdate, Date enddate,
                                               boolean isMiniChart, RenamingRules renameRules, int maxItems,
                                               boolean isChange) throws
            DbException {
        BucketDataCollection bucketsAll = getBuckets(params);
        // With no collections at all, an empty graph is returned rather than building one.
        if (bucketsAll.collectionCount() <= 0) return new CalculatedBucketGraphXY();
        return new CalculatedBucketGraphXY(getTimeZone(), bucketsAll, params.isTrunkLike(), periodSlurp, width,
                startdate, enddate, repname, isMiniChart, params.isNoBreakdown(), maxItems, renameRules, isChange);
    }

    /**
     * This cache is sized 10 and static, so all BucketGraph instances compete for the same
     * entries; the repository name in each key keeps one repository's results apart from
     * another's.
     */
    private static final LRUCache<String, BucketDataCollection> bucketCache = new LRUCacheStrong<String, BucketDataCollection>(10, null);

    public BucketDataCollection getBuckets(final ParameterSetRetrieve params) throws DbException {
        // Two requests share a cached entry exactly when repname and params.toString() match, so
        // any parameter that changes the result must show up in that string.
        String key = repname + ": " + params.toString();
        BucketDataCollection result;
        try {
            result = bucketCache.get(key, new LRUCache.ValueFactory<String, BucketDataCollection>() {
                public BucketDataCollection createValue() throws Exception {
                    // Collection starts at the requested path, not at the root used for inserts.
                    BucketDataCollection result = new SumCollector().getBuckets(new Dir(params.path, con), params);

                    if (params.isNoBreakdown()) {
                        // With no breakdown, the single series is relabelled with the formatted
                        // label taken from the parameters.
                        result.renameKey(params.getFormattedLabel());
                    }
                    return result;
                }
                public void updateValue(String key, BucketDataCollection newval) throws Exception {
                }
            });
        } catch (LRUCache.ValueFactoryException e) {
            // Database failures are passed on to the caller; other failures are logged with their
            // cause, and the caller gets an empty collection instead of an exception.
            if (e.getCause() instanceof DbException) {
                throw (DbException) e.getCause();
            }
            Logs.APP_LOG.error("Error encountered while getting buckets for " + params, e);
            result = new BucketDataCollection();
        }

        return result.copy();
    }

    public List<String> getAvailableExtensions(Path path) throws DbException {
        List<String> extns = con.getAvailableExtns(path);
        // The placeholder for files with no extension is dropped from the list the connector
        // returned, and List.remove drops only its first occurrence.
        extns.remove("__NO_EXTENSION__");
        return extns;
    }

    @Override
    public String toString() {
        return "Rep + " + repname;
    }

    public String toStringFull() throws DbException {
        // Renders the whole stored tree from the root, which needs database reads.
        return new Dir(new Path(), con).toStringFull();
    }

        public static class InvalidBucketException extends Exception {
            public InvalidBucketException(String msg) {
                super(msg);
            }
        }

    public void reloadFromRevisionCache(RevisionCache cache, RepositoryStatus status) throws DbException {
        // The cache is cleared up front because all stored data is about to be replaced.
        bucketCache.expireAll();
        Timer timer = new Timer("LOCSCAN");
        Logs.APP_LOG.debug("LOCSCAN: Beginning loc rescan");

        status.setMessage("Pre-calculating line count data: deleting old data");
        // Order matters: old data is deleted first, then the configured zone and version are
        // written. Any addRevision call after this point buckets its dates in the configured zone.
        con.deleteAllData();
        con.saveTimeZone(AppConfig.getsConfig().getTimezone());
        con.setVersionToCurrent();
        status.setMessage("Pre-calculating line count data: starting scan");
        timer.mark("Starting scan");
        // The rebuild itself is done by AuthorLinecountCalculator, and the status message is
        // blanked only after it returns.
        new AuthorLinecountCalculator(cache, status, repname).calcBlame();
        timer.end();
        status.setMessage("");
    }

    InfinityDBConnector getConnector() {
        return con;
    }


    public boolean isAtCurrentVersion() throws DbException {
        return con.isAtCurrentVersion();
    }

    public String loadTimeZone() throws DbException {
        return con.loadTimeZone();
    }

    public boolean isAuthorBlameDone(int revid) throws DbException {
        return con.isAuthorBlameDone(revid);
    }

    public void setAuthorBlameDone(int revid) throws DbException {
        con.setAuthorBlameDone(revid);
    }

    /**
     * This stores a minimum revision id for author blame, kept apart from the per-revision flags
     * set above.
     */
    public void setAuthorBlameDoneMinimum(int revid) throws DbException {
        con.saveMinAuthorBlameDone(revid);
    }

    public int getAuthorBlameDoneMinimum() throws DbException {
        return con.loadMinAuthorBlameDone();
    }

    public TimeZone getTimeZone() throws DbException {
        // The zone id is read from the database on every call, and java.util.TimeZone gives GMT
        // for an id it does not recognise.
        return TimeZone.getTimeZone(con.loadTimeZone());
    }

}
