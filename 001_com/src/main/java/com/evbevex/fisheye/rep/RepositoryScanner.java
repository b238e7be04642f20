/*
 * Scans a version-control repository incrementally into a local cache made of an InfinityDB file
 * under cacheDir/revcache and Lucene indexes under cacheDir/idx. The setters (cache dir, cache,
 * analyzer) must run before start(), which replaces an outdated cache, opens the index connection
 * and database, and hands them to the RepositoryCache. Each ping() calls slurp(), which takes the
 * repository lock, honours a timed pause after errors, and runs slurpRepository through three
 * phases stored in the cache: revision import, metadata indexing and content indexing. Each phase
 * commits and advances the stored phase only when no stop was requested. Subclasses supply
 * repository-specific revision lists, changesets, paths and content indexing through the abstract
 * methods.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.UpgradeDataFilenameSearch;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.analysis.Analyzer;

/**
 * V is the per-revision value type that getRevList returns and that revListCache holds until a
 * block of revisions is imported.
 */
public abstract class RepositoryScanner<V> {

    /**
     * Passed to revListCache.getBlockEnd in processRevisions, so it bounds how much is imported
     * between two commits; subclasses can override getCommitBlockSize instead.
     */
    private long commitBlockSize = 100;

    private final RepositoryStatus statusReporter;
    private Analyzer masterAnalyzer;
    private LuceneConnection connection;

    private InfinityDbHandle dbh;
    private RepositoryIndexer indexer;
    private RepositoryCache cache;

    // Directory this cache is stored in
    private File cacheDir;

    // cacheDir/idx
    private File indexBaseDir;

    // cacheDir/revcache
    private File revCacheDir;

    // cacheDir/cache.properties
    private File propFile;

    /**
     * Volatile because ping, stop checks and status readers may run on different threads;
     * isStarted stays true once validateRepo has succeeded.
     */
    private volatile boolean isPaused = false;
    private volatile boolean isStarted = false;
    /**
     * Holds -1 until the first error pause; slurp only reads it while isPaused is true.
     */
    private long pauseStartTime = -1;
    /**
     * 2 minutes, 120000 ms: after an error, slurp returns false without scanning until this much
     * time has passed.
     */
    private static final long PAUSE_PERIOD = 2 * 60 * 1000L;
    protected String repoName;

    /**
     * Held for the whole of a slurp; slurp tries it with a zero wait, so a concurrent holder makes
     * the slurp give up instead of blocking.
     */
    private volatile ReentrantLock repositoryAccess;
    private RevisionCache.CacheListener cacheListener;

    /**
     * 5 MiB default handed to InfinityDbHandle in start(); setCacheSize only takes effect if
     * called before start().
     */
    private long cacheSize = 5 * 1024 * 1024L;

    private SearchManager searchManager;

    protected final RepositoryInfo repositoryInfo;

    /**
     * Revisions already listed from the repository but not yet imported; processRevisions consumes
     * it from the front, one block at a time.
     */
    private RevListCache<V> revListCache = new RevListCache<V>();

    /**
     * An import mode that suppresses createInitialImport during an initial create-on-demand scan.
     */
    public final static String IMPORT_NONE = "none";
    public final static String IMPORT_WITHOUT_TAGS = "notags";

    /**
     * Only used to configure the filename-search upgrade in upgradeSearchData.
     */
    private boolean caseSensitive;

    protected final DiffTextCache diffTextCache;

    /**
     * Only the indexer, lock and diff cache are built here; cache, cache directory, analyzer and
     * search manager arrive later through setters and must be set before start().
     */
    public RepositoryScanner(String name, RepositoryInfo repInfo, RepositoryStatus status, boolean caseSensitive) {
        repoName = name;
        repositoryInfo = repInfo;
        statusReporter = status;
        diffTextCache = new DiffTextCache(name);
        this.indexer = new RepositoryIndexer();
        this.repositoryAccess = new ReentrantLock();
        this.caseSensitive = caseSensitive;
    }

    /**
     * Also registers the cache's event multicaster as the listener, so notifyUpdate fans out
     * through it.
     */
    protected void setCache(RepositoryCache cache) {
        this.cache = cache;
        setCacheListener(cache.getEventMulticaster());
    }

    public void setSearchManager(SearchManager searchManager) {
        this.searchManager = searchManager;
    }

    public void setMasterAnalyzer(Analyzer masterAnalyzer) {
        this.masterAnalyzer = masterAnalyzer;
    }

    /**
     * Delegates to the indexer, which is created in the constructor, so it may be called at any
     * time.
     */
    public void setFailFast(boolean failFast) {
        indexer.setFailFast(failFast);
    }

    /**
     * Must run before start(), which reads all four paths; the three children are derived here and
     * nowhere else.
     */
    public void setCacheDir(File cacheDir) {
        this.cacheDir = cacheDir;
        indexBaseDir = new File(cacheDir, "idx");
        revCacheDir = new File(cacheDir, "revcache");
        propFile = new File(cacheDir, "cache.properties");
    }

    /**
     * Does an upgrade if the cache is from a previous version.
     *
     * @throws IOException
     */
    private void upgradeIfNecessary(File propsFile, String cacheVersion) throws IOException {
        // No properties file means there is no cache yet, so there is nothing to upgrade.
        if (!propsFile.isFile()) {
            return;
        }
        RevisionCacheProperties props = RevisionCacheProperties.readExisting(propsFile);
        String currentVersion = props.getVersion();
        // Any stored version that differs from getCacheVersion(), older or newer, leads to
        // upgrade().
        if (cacheVersion.equals(currentVersion)) {
            return;
        }
        upgrade();
    }

    /**
     * A no-op until setCache or setCacheListener has supplied a listener.
     */
    protected void notifyUpdate() {
        if (cacheListener != null) {
            cacheListener.cacheUpdated();
        }
    }

    private void upgrade() {
        Logs.APP_LOG.info("Repository cache format has changed in this version, upgrading " + cacheDir);
        // Removes the outdated cache from disk instead of converting it, so the following scan
        // rebuilds it.
        IOHelper.recursiveDelete(cacheDir, 2);
    }

    public void start() throws IOException, DbException {
        // Runs before mkdirs so that a removed cache directory is recreated by the lines below.
        upgradeIfNecessary(propFile, getCacheVersion());
        // mkdirs returns true only when it had to create the directory, so reslurp marks a
        // brand-new cache.
        boolean reslurp = cacheDir.mkdirs();
        revCacheDir.mkdirs();

        connection = new LuceneConnection(indexBaseDir, masterAnalyzer);
        // A missing properties file means a new cache: write the version and create the indexes.
        // Otherwise the existing indexes are kept and killLuceneLocks is called on them.
        if (!propFile.exists()) {
            RevisionCacheProperties.createNew(propFile, getCacheVersion());
            connection.createIndexes(true);
        } else {
            connection.killLuceneLocks();
        }
        File dbfile = new File(revCacheDir, "data.bin");
        InfinityDbUtil.createIfNeccessary(dbfile);
        // Opened with the cacheSize current at this moment; the handle is later committed in slurp
        // and closed in forceClose.
        dbh = new InfinityDbHandle(dbfile, cacheSize);
        isPaused = false;
        // The properties file exists by this point on both branches above, so reading the serial
        // cannot hit a missing file.
        cache.setCacheSerialNumber(RevisionCacheProperties.readExisting(propFile).getSerial());
        cache.setDatabase(getDB());
        cache.setLuceneConnection(getLuceneConnection());
        cache.setMasterAnalyzer(getMasterAnalyzer());
        cache.start();

        cache.setQuicksearchReslurped(reslurp);
        // A freshly created cache starts at QUICKSEARCH_VERSION, so processMetadata does not
        // drop and rebuild an index that is already empty.
        if (reslurp) {
            cache.setQuicksearchVersion(LuceneIndexes.QUICKSEARCH_VERSION);
        }
        indexer.setConnection(getLuceneConnection());
    }

    public RepositoryStatus getStatus() {
        return statusReporter;
    }

    /**
     * The status message is cleared in finally, so a failed optimize does not leave "Optimizing
     * index" shown.
     */
    public void optimize() throws DbException {
        statusReporter.setMessage("Optimizing index");
        try {
            connection.optimize();
        } finally {
            statusReporter.setMessage("");
        }
    }

    /**
     * A database error counts as "initial scan not done", so the caller will still request an
     * initial slurp.
     */
    public boolean wantsInitialSlurp() {
        try {
            return !cache.isInitialScanDone();
        } catch (DbException e) {
            return true;
        }
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public LuceneConnection getLuceneConnection() {
        return connection;
    }

    /**
     * Database close errors are logged and not rethrown.
     */
    public void forceClose() {
        connection.close();
        try {
            dbh.close();
        } catch (IOException e) {
            Logs.APP_LOG.error("Unable to close database", e);
        }
    }

    public Analyzer getMasterAnalyzer() {
        return masterAnalyzer;
    }

    /**
     * The refreshing flag and message are reset in finally whatever slurp does, including a
     * ConfigException.
     */
    public void ping() throws DbException, ConfigException {
        try {
            getStatus().setRefreshing(true);
            getStatus().setMessage("Contacting repository.");
            // Before the first full slurp has finished, the filename-search data is upgraded so
            // the scan works on current structures.
            if (!getStatus().isDoneFullSlurp()) {
                upgradeSearchData();
                Logs.CONSOLE.info("starting initial scan of repository " + repoName);
            }
            Logs.PERF_LOG.info("processing /" + repoName);
            long t0 = System.currentTimeMillis();

            boolean slurpSuccessful = slurp();

            long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.info("done slurp for /" + repoName + " time = " + (t1 - t0) + "ms");
            // Only a slurp that returned true marks the full slurp done; integer division reports
            // seconds, e.g. 125400 ms logs as 125s.
            if (!getStatus().isDoneFullSlurp() && slurpSuccessful) {
                Logs.CONSOLE.info("finished initial scan of repository " + repoName +
                        " in " + (t1 - t0) / 1000 + "s");
                getStatus().setDoneFullSlurp(true);
            }
        } finally {
			getStatus().setRefreshing(false);
			getStatus().setMessage("");
		}
    }

    private void upgradeSearchData() throws DbException {
        UpgradeDataFilenameSearch up = new UpgradeDataFilenameSearch(repoName, getStatus(), cache.getInfDb(),
            cache.getCommonStringTables(), this.caseSensitive);
        up.upgradeIfNecessary();
        up.initAndUpgradeBuckets(cache);
    }

    /**
     * Returns true only when slurpRepository ran to the end without a stop request; stop, start
     * failure, a held lock, a pause or an error all return false.
     */
    private boolean slurp() throws ConfigException, DbException {
        // Have a brief look to see if we have been asked to stop before setting state, and resetting
        if (getStatus().isStopRequested()) {
            getStatus().setEngineError("");
            getStatus().setMessage("");
            return false;
        }
        boolean slurpComplete = false;
        // Validation is tried once per ping until it succeeds; startRepo records the error and
        // leaves isStarted false on failure.
        if (!isStarted) {
            startRepo();
            // If unable to start repository, don't proceed.
            if (!isStarted) {
                return false;
            }
        }
        // Zero wait: if another operation holds the lock, this slurp is skipped rather than
        // queued.
        if (!accessRepository(0L)) {
            Logs.APP_LOG.info("Slurp abandoned as repository is currently locked by another operation");
            return false;
        }

        // Cleared only after slurpRepository returns normally, so any exception rolls back the
        // cache in finally.
        boolean rollbackRequired = true;
        try {
            if (isPaused) {
                long pauseTime = System.currentTimeMillis() - pauseStartTime;
                // Example: paused 30000 ms ago gives remaining (120000 - 30000) / 1000 = 90
                // seconds; at 119500 ms remaining is 0, giving the imminent message.
                if (pauseTime <= PAUSE_PERIOD) {
                    long remaining = (PAUSE_PERIOD - pauseTime) / 1000;
                    String error;
                    if (remaining <= 1) {
                        error = "Repository scanner paused - resumption imminent";
                    } else {
                        error = "Repository scanner paused - resuming in " + remaining + " seconds";
                    }
                    getStatus().setEngineError(error);
                    Logs.CONSOLE.info(repositoryInfo.getRepositoryDescriptor() + error);
                    return false;
                }
                Logs.CONSOLE.info("Repository " + repositoryInfo.getRepositoryDescriptor() + " resuming from pause");
                getStatus().setEngineError("");
                isPaused = false;
            }
            Logs.APP_LOG.info("Starting slurp of " + repositoryInfo.getRepositoryDescriptor());
            slurpRepository();
            getStatus().setMessage(" ");
            if (!getStatus().isStopRequested()) {
                slurpComplete = true;
            }
            rollbackRequired = false;
        } catch (Throwable e) {
            if (e instanceof ConfigException) {
                throw (ConfigException) e;
            }
            Logs.APP_LOG.error("Problem processing revisions from repo " + repositoryInfo.getRepositoryDescriptor() +
                    " due to " + e.getClass() + " - " + e.getMessage(), e);
            Logs.APP_LOG.error("Repository scanner paused.");
            isPaused = true;
            getStatus().setEngineError("Repository paused due to error - " + e.getClass() + ": " + e.getMessage());
            pauseStartTime = System.currentTimeMillis();
        } finally {
            if (rollbackRequired) {
                Logs.APP_LOG.debug("Rolling back cache changes");
                cache.rollback();
            }
            // Runs in finally because the lock was taken before the try; every return above inside
            // the try still releases it.
            releaseRepository();
        }
        // On a stop request the database handle is committed directly; an IOException from that
        // commit surfaces as DbException.
        if (getStatus().isStopRequested()) {
            try {
                Logs.APP_LOG.debug("Committing cache changes");
                dbh.commit();
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
        return slurpComplete;
    }

    /**
     * Catches every throwable so a bad configuration only sets the engine error; the next ping
     * calls it again.
     */
    private void startRepo() {
        try {
            validateRepo();
            isStarted = true;
            getStatus().setEngineError("");
        } catch (Throwable t) {
            String message = "Unable to initialise repository " + repositoryInfo.getRepositoryDescriptor() + " due to " + t.getClass().getName() + ":" + t.getMessage();
            Logs.APP_LOG.error(message, t);
            getStatus().setEngineError(message);
        }
    }

    /**
     * Returns false if the lock is not free within waitTime; an interrupt while waiting becomes a
     * DbException.
     */
    protected boolean accessRepository(long waitTime) throws DbException {
        try {
            return repositoryAccess.tryLock(waitTime, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new DbException("Unable to acquire repository access ", e);
        }
    }

    /**
     * ReentrantLock.unlock throws IllegalMonitorStateException unless the calling thread holds the
     * lock, so callers pair it with a successful accessRepository.
     */
    protected void releaseRepository() {
        repositoryAccess.unlock();
    }

    public InfinityDbHandle getDB() {
        return dbh;
    }

    public void setCacheListener(RevisionCache.CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /**
     * Each phase method advances the stored phase only when not stopped, so the phase is re-read
     * after each one and a single call can run all three in order.
     */
    protected void slurpRepository() throws DbException, ConfigException, IOException, RepositoryClientException {
        validateAccess();
        IndexingState indexingState = cache.getIndexingPhase();
        boolean updateOccurred = false;
        // Only PROCESSING_REVISIONS imports revisions; a stored later phase resumes indexing of
        // revisions already imported.
        if (indexingState == IndexingState.PROCESSING_REVISIONS) {
            if (processRevisions()) {
                updateOccurred = true;
            }
            indexingState = cache.getIndexingPhase();
        }

        // Any quicksearch version other than QUICKSEARCH_VERSION moves the stored phase to metadata indexing, which
        // drops and rebuilds that index.
        if (cache.getQuicksearchVersion() != LuceneIndexes.QUICKSEARCH_VERSION) {
            cache.setIndexingPhase(IndexingState.INDEXING_METADATA);
            indexingState = IndexingState.INDEXING_METADATA;
        }

        if (indexingState == IndexingState.INDEXING_METADATA) {
            if (processMetadata()) {
                updateOccurred = true;
            }
            indexingState = cache.getIndexingPhase();
        }

        if (indexingState == IndexingState.INDEXING_CONTENT) {
            if (processContent()) {
                updateOccurred = true;
            }
        }
        
        // Recorded even when nothing changed, so the status shows when the repository was last
        // checked.
        statusReporter.updateLastSlurpTime();
        // Line counts are recalculated and listeners notified only if some phase committed work.
        if (updateOccurred) {
            new AuthorLinecountCalculator(cache, getStatus(), repoName).calcBlame();
            notifyUpdate();
        }
    }

    /**
     * Returns true if any revision block or tags were committed; it moves the stored phase on to
     * metadata indexing only in that case.
     */
    private boolean processRevisions() throws RepositoryClientException, DbException, ConfigException {
        boolean updateOccurred = false;
        RepositoryInfo repositoryInfo = getRepositoryInfo();

        boolean createOnDemand;
        boolean storeDiffs;
        long startRevision;
        boolean initalSlurp;
        // A stored phase-1 revision of 0 means nothing has been imported, so this is the initial
        // scan.
        if (cache.getPhase1Revision() == 0) {
            // Initial Scan
            long firstRev = getFirstRevision();
            createOnDemand = determineCreateOnDemand(firstRev);
            // Example: firstRev 1 with start-rev 500 makes createOnDemand true and starts scanning
            // at 500.
            if (firstRev < repositoryInfo.getStartRev()) {
                firstRev = repositoryInfo.getStartRev();
            }
            storeDiffs = repositoryInfo.isStoreDiffs();
            cache.setScanProperty(CommonProperties.STORE_DIFFS, (storeDiffs) ? 1 : 0);
            startRevision = firstRev;
            initalSlurp = true;
        } else {
            initalSlurp = false;
            // Resumes just after the last revision committed in an earlier block.
            startRevision = cache.getPhase1Revision() + 1;
            if (cache.hasScanProperty(CommonProperties.CREATE_ON_DEMAND)) {
                createOnDemand = cache.getScanProperty(CommonProperties.CREATE_ON_DEMAND, 0) == 1;
            } else {
                // create on demand flag not stored yet, determine it now
                long firstRev = getFirstRevision();
                createOnDemand = determineCreateOnDemand(firstRev);
            }
            if (cache.hasScanProperty(CommonProperties.STORE_DIFFS)) {
                storeDiffs = cache.getScanProperty(CommonProperties.STORE_DIFFS, 0) == 1;
            } else {
                // store diffs flag not stored yet, default to off
                storeDiffs = false;
                // Stores the default so later scans read the same value instead of falling back
                // each time.
                cache.setScanProperty(CommonProperties.STORE_DIFFS, 0);
            }
        }
        repositoryInfo.setStoreDiffs(storeDiffs);

        setCreateOnDemand(createOnDemand);

        long latestRevision = getLatestRevision();
        // Example: start-rev 900 when the latest revision is 850 stops the scan with a
        // ConfigException.
        if (repositoryInfo.getStartRev() > latestRevision) {
            throw new ConfigException("The start-rev value [" +
                    repositoryInfo.getStartRev() +
                    "] is not in the repository range [" +
                    latestRevision +
                    "]");
        }
        // On an initial create-on-demand scan, history before the start revision is imported
        // through createInitialImport using the list around startRevision; startRevision 0 would
        // give -1, clamped to 1.
        if (initalSlurp && createOnDemand && !repositoryInfo.getImportMode().equals(IMPORT_NONE)) {
            long start = startRevision - 1;
            if (start < 0) {
                start = 1;
            }
            updateRevList(start, startRevision);
            createInitialImport(revListCache, startRevision);
        }
        updateRevList(startRevision, latestRevision);
        getStatus().setEngineError("");
        long commitBlockSize = getCommitBlockSize();
        // latestRevision is fixed before the loop, so revisions added during the scan are picked
        // up on the next ping.
        while (!revListCache.isEmpty() && !getStatus().isStopRequested()) {

            long start = revListCache.getStartRevision();
            long end = revListCache.getBlockEnd(commitBlockSize);
            // Each block spans the list's first revision to getBlockEnd(commitBlockSize); after
            // the commit phase1Revision equals end, so a restart resumes at end + 1.
            slurpRevisionBlock(start, end);
            if (!getStatus().isStopRequested()) {
                getStatus().setMessage("Committing changes from " + start + " - " + end);
                Logs.APP_LOG.debug("Committing changes up to revision " + end);
                cache.setPhase1Revision(end);
                cache.commit();
                updateOccurred = true;
                revListCache.removeUpto(end + 1);
                // Refills the list only when it is empty, fetching from end + 1 up to
                // latestRevision.
                if (revListCache.isEmpty()) {
                    updateRevList(end + 1, latestRevision);
                }
            } else {
                // A stop discards the partial block; the loop condition then ends the loop.
                cache.rollback();
            }
        }

        if (!getStatus().isStopRequested()) {
            if (processTags()) {
                cache.commit();
                updateOccurred = true;
            }
        }

        if (!getStatus().isStopRequested()) {
            // Without changes the phase stays PROCESSING_REVISIONS, so slurpRepository skips
            // metadata and content unless the quicksearch version differs.
            if (updateOccurred) {
                cache.setIndexingPhase(IndexingState.INDEXING_METADATA);
                cache.commit();
            }
        }
        return updateOccurred;
    }

    /**
     * True when the repository has revisions before the configured start-rev; it is stored so
     * resumed scans reuse the same choice.
     */
    private boolean determineCreateOnDemand(long firstRev) throws DbException {
        boolean createOnDemand;
        createOnDemand = firstRev < repositoryInfo.getStartRev();
        cache.setScanProperty(CommonProperties.CREATE_ON_DEMAND, (createOnDemand) ? 1 : 0);
        return createOnDemand;
    }

    /**
     * Indexes metadata for revisions after phase2Revision up to phase1Revision, but leaves
     * phase2Revision alone; processContent works on the same range and advances it.
     */
    private boolean processMetadata() throws DbException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            long startRevision = cache.getPhase2Revision() + 1;
            long latestRevision = cache.getPhase1Revision();
            // A quicksearch version mismatch restarts from revision 0: the metadata checkpoint is
            // cleared and the index recreated before indexing.
            if (cache.getQuicksearchVersion() != LuceneIndexes.QUICKSEARCH_VERSION) {
                startRevision = 0;
                getCache().setScanProperty(CommonProperties.META_LASTCHANGESETID, -1);
                cache.resetMetaLastScanned();
                // drop the index
                cache.getLuceneConnection().recreateIndex(LuceneIndexes.METADATA);
                cache.setQuicksearchVersion(LuceneIndexes.QUICKSEARCH_VERSION);
                Logs.APP_LOG.info("Upgrading quicksearch data");
            }
            if (startRevision <= latestRevision) {
                indexMetadata(startRevision, latestRevision);
                if (!getStatus().isStopRequested()) {
                    cache.commit();
                    updateOccurred = true;
                } else {
                    cache.rollback();
                }
            }
        }
        // Moves on to content indexing even if nothing needed indexing, unless a stop was
        // requested.
        if (!getStatus().isStopRequested()) {
            cache.setIndexingPhase(IndexingState.INDEXING_CONTENT);
            cache.commit();
        }
        return updateOccurred;
    }

    /**
     * On success phase2Revision jumps to phase1Revision, then the first completed pass marks the
     * initial scan done and the phase returns to revision import.
     */
    private boolean processContent() throws DbException, IOException {
        boolean updateOccurred = false;
        if (!getStatus().isStopRequested()) {
            long startRevision = cache.getPhase2Revision() + 1;
            long latestRevision = cache.getPhase1Revision();
            if (startRevision <= latestRevision) {
                indexContent(startRevision, latestRevision);
                if (!getStatus().isStopRequested()) {
                    cache.setPhase2Revision(latestRevision);
                    cache.commit();
                    updateOccurred = true;
                } else {
                    cache.rollback();
                }
            }
        }
        if (!getStatus().isStopRequested()) {
            if (!cache.isInitialScanDone()) {
                cache.markInitialScanDone();
            }
            cache.setIndexingPhase(IndexingState.PROCESSING_REVISIONS);
            cache.commit();
        }
        return updateOccurred;
    }

    /**
     * Drops listed entries below startRevision, then fetches only revisions beyond those already
     * cached. Example: holding 100..150, a call with 120 and 200 keeps 120..150 and fetches
     * 151..200; an empty list (end -1) fetches from startRevision.
     */
    private void updateRevList(long startRevision, long endRevision) throws RepositoryClientException {
        revListCache.removeUpto(startRevision);
        long searchStart;

        long lastCached = revListCache.getEndRevision();
        if (lastCached == endRevision) {
            return;
        }
        if (lastCached == -1) {
            searchStart = startRevision;
        } else {
            searchStart = lastCached + 1;
        }

        if (searchStart <= endRevision) {
            Long2ObjectMap<V> newEntries = getRevList(searchStart, endRevision);
            // A null result from getRevList adds nothing.
            if (newEntries != null) {
                revListCache.add(newEntries);
            }
        }
    }

    /**
     * Must import every listed revision up to and including end, since processRevisions records
     * end as committed afterwards; the return value is not used here.
     */
    protected abstract long slurpRevisionBlock(long start, long end) throws DbException, RepositoryClientException;

    protected abstract long getFirstRevision() throws RepositoryClientException;

    protected abstract String getCacheVersion();

    protected abstract void validateRepo() throws ConfigException;

    protected abstract long getLatestRevision() throws RepositoryClientException, ConfigException;

    protected abstract boolean processTags() throws RepositoryClientException, DbException;

    protected abstract void setCreateOnDemand(boolean createOnDemand);

    protected abstract void createInitialImport(RevListCache<V> revListCache, long startRevision) throws DbException;

    public RepositoryInfo getRepositoryInfo() {
        return repositoryInfo;
    }

    public RepositoryCache getCache() {
        return cache;
    }

    protected RepositoryIndexer getIndexer() {
        return indexer;
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }

    /**
     * Clears each set bit from 0 up to index inclusive. Example: {3, 7, 12} with index 7 leaves
     * {12}.
     */
    protected void clearSetUpto(SortedIntSet set, long index) {
        for (int i = set.nextSetBit(0); i >= 0 && i <= index; i = set.nextSetBit(i)) {
            set.clear(i);
        }
    }

    /**
     * Resumes from the stored metadata checkpoint when it is past startChangeset; after a
     * quicksearch upgrade the checkpoint is -1, so startChangeset wins.
     */
    public void indexMetadata(long startChangeset, long endChangeset) throws DbException {
        Timer timer = new Timer("Indexing revision metadata from changeset " + startChangeset + ":" + endChangeset);
        getStatus().setMessage("Indexing revision metadata from changeset " + startChangeset + " to " + endChangeset);

        long lastChangeset = getCache().getScanProperty(CommonProperties.META_LASTCHANGESETID, -1);
        indexRevisions(Math.max(startChangeset, lastChangeset), endChangeset);

        timer.end();
    }

    /**
     * Weighs each changeset as its revision-info count plus one and indexes a batch when the
     * pending weight reaches getBatchSize() or the last changeset is reached; a checkpoint and
     * commit follow every batch.
     */
    protected void indexRevisions(long startChangeset, long endChangeset) throws DbException {
        RepositoryCache cache = getCache();
        int count = 0;
        int totalPending = 0;
        long total = endChangeset - startChangeset + 1;
        List<ChangeSet> changesets = new LinkedList<ChangeSet>();

        for (long i = startChangeset; i <= endChangeset && !getStatus().isStopRequested(); i++) {
            ChangeSet cs = getChangeSet(i);
            if (cs != null) {
                changesets.add(cs);
                totalPending += cs.getRevisionInfosCount() + 1;
                count++;
            } else {
                // Missing changesets are dropped from the progress total, so the "of total"
                // message only counts real ones.
                total--;
            }
            while (totalPending >= getBatchSize() || i == endChangeset) {
                getStatus().setMessage("Indexing revision metadata item " + count + " of " + total);
                getIndexer().indexBatch(changesets, diffTextCache, getCommonRevInfoDAO(), cache, getBatchSize());
                // Example: batch size 100 and pending 120 leave 20 pending, so the checkpoint is i
                // - 1 because changeset i may be only partly indexed.
                totalPending = Math.max(totalPending - getBatchSize(), 0);
                if (totalPending == 0) {
                    cache.setScanProperty(CommonProperties.META_LASTCHANGESETID, i);
                } else {
                    cache.setScanProperty(CommonProperties.META_LASTCHANGESETID, i - 1);
                }
                cache.commit();
                // At the last changeset one batch flushes whatever is pending; the break stops the
                // while from repeating.
                if (i == endChangeset) {
                    break;
                }
            }
        }
        cache.commit();
    }

    /**
     * Does nothing but time the call when content indexing is disabled for the repository.
     */
    public void indexContent(long startRevision, long endRevision) throws DbException, IOException {
        Timer timer = new Timer("Indexing content " + startRevision + ":" + endRevision);
        if (getRepositoryInfo().isContentIndexingEnabled()) {
            getStatus().setMessage("Indexing content from changeset " + startRevision + " to " + endRevision);

            SortedIntSet physicalPaths = getPhysicalPaths(startRevision, endRevision);

            long lastPathId = getCache().getScanProperty(CommonProperties.CONTENT_LASTPATHID, -1);
            // Paths up to the stored CONTENT_LASTPATHID are skipped, so an interrupted run does
            // not redo them.
            if (lastPathId != -1) {
                clearSetUpto(physicalPaths, lastPathId);
            }

            boolean indexedOk = false;
            try {
                // Old content for the paths is removed before reindexing; if reindexing throws or
                // a stop is requested, the finally deletes again so no partial content for these
                // paths stays in the index.
                deleteContent(physicalPaths);
                indexUpdatedContent(physicalPaths);
                if (!getStatus().isStopRequested()) {
                    indexedOk = true;
                }
            } finally {
                if (!indexedOk) {
                    deleteContent(physicalPaths);
                }
            }
        }
        timer.end();
    }

    /**
     * Maps the paths to their revision ids and removes those revisions' content from the index.
     */
    private void deleteContent(SortedIntSet physicalPaths) throws DbException {
        SortedIntSet outdatedRevids = getPathRevids(physicalPaths);
        getIndexer().deleteContent(outdatedRevids);
    }

    /**
     * Protected so subclasses can size import blocks differently from the configured value.
     */
    protected long getCommitBlockSize() {
        return commitBlockSize;
    }

    public void setCommitBlockSize(long commitBlockSize) {
        this.commitBlockSize = commitBlockSize;
    }

    public DiffTextCache getDiffTextCache() {
        return diffTextCache;
    }


    protected abstract void validateAccess() throws ConfigException;

    /**
     * May return null, which updateRevList treats as no new revisions.
     */
    protected abstract Long2ObjectMap<V> getRevList(long startRevision, long endRevision) throws RepositoryClientException;

    protected abstract SortedIntSet getRevidsInChangeSetRange(long startChangeset, long endChangeset) throws DbException;

    protected abstract SortedIntSet getPathRevids(SortedIntSet physicalPaths) throws DbException;

    protected abstract SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException;

    protected abstract void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException;

    /**
     * May return null; indexRevisions skips that changeset and reduces the progress total.
     */
    protected abstract ChangeSet getChangeSet(long changeset) throws DbException;

    /**
     * Measured in weight units of revision infos plus one per changeset; indexRevisions calls it
     * repeatedly, so it should stay constant during a run.
     */
    protected abstract int getBatchSize();

    protected abstract CommonRevInfoDAO getCommonRevInfoDAO();

}
