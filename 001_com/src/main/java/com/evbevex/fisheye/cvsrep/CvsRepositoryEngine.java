/*
 * Starts and owns the cached view of one CVS repository. startEngine must run before anything
 * else: it wipes a cache whose version stamp differs, creates the directories, opens the Lucene
 * index and the revision-info store, wraps them in a CachedCvsRepository and builds the updater.
 * Until then the cache getters return null. Later slurp and fullscan requests go through the
 * updater, and forceClose shuts down the index and the store.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.cache.RevisionCacheProperties;
import com.evbevex.fisheye.cvsrep.cache.CachedCvsRepository;
import com.evbevex.fisheye.cvsrep.cache.CachedCvsRepositoryUpdater;
import com.evbevex.fisheye.cvsrep.cache.MutableRevisionInfoCache;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.lucene.LuceneIndexes;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.search.query.CVSQueryEvaluator;

import java.io.File;
import java.io.IOException;

public class CvsRepositoryEngine extends RepositoryEngine {
    /**
     * Stamp written into cache.properties. If a stored stamp differs, upgradeIfNecessary deletes
     * the cache at the next start, so changing this value forces a full rebuild.
     */
    private static final String CACHE_VERSION = "13";

    private final CvsRepository mRepository;
    private final CvsRepositoryConfig mCvsCfg;
    private final File mIndexBaseDir;
    private final File mRevCacheDir;
    private final File mPropFile;

    private CachedCvsRepositoryUpdater mUpdater;
    private LuceneConnection mIndex;
    private InfDbRevisionInfoCache mRevCache;
    private CachedCvsRepository mRepositoryCache;
    private final SearchManager searchManager;
    /**
     * Set when a new cache is created or an outdated one is wiped, and reported through
     * wantInitialSlurp().
     */
    private boolean wantInitialSlurp = false;

    public CvsRepositoryEngine(CvsRepositoryConfig cfg) {
        super(cfg);
        mCvsCfg = cfg;
        mRepository = new CvsRepository(cfg);
        mIndexBaseDir = new File(cacheDir, "idx");
        mRevCacheDir = new File(cacheDir, "revcache");
        mPropFile = new File(cacheDir, "cache.properties");
        // Built in the constructor, so unlike the cache objects the search manager exists before
        // startEngine runs.
        searchManager = new SearchManager(new CVSQueryEvaluator(this));
    }

    public CvsRepositoryConfig getCvsCfg() {
        return mCvsCfg;
    }

    public void startEngine() throws IOException, DbException {
        // Must come before the mkdirs call. A wiped cache directory is then recreated, mkdirs
        // returns true, and the quicksearch reslurp flags below are set.
        upgradeIfNecessary();

        // boolean value indicates if created new cache
        boolean reslurp = cacheDir.mkdirs();
        // mkdirs returns false when the directories already exist, so checkIsDir is what confirms
        // both paths really are directories.
        mRevCacheDir.mkdirs();
        checkIsDir(cacheDir);
        checkIsDir(mRevCacheDir);

        // Opened before the properties check because createdb writes through mIndex.
        mIndex = new LuceneConnection(mIndexBaseDir, cfg.getMasterAnalyzer());
        // A missing properties file means there is no cache yet. If createIndexes throws, no
        // properties file is written, so the next start takes this branch again.
        if (! mPropFile.exists()) {
            createdb();
            RevisionCacheProperties.createNew(mPropFile, CACHE_VERSION);
            wantInitialSlurp = true;
        }
        else {
            // kill any old locks on startup
            mIndex.killLuceneLocks();
        }

        mRevCache = new InfDbRevisionInfoCache(cfg.getName());
        mRevCache.setCacheSize(getInfDbCacheSize());
        mRevCache.setCacheDir(mRevCacheDir);
        // Stored in the revision store, which CachedCvsRepository.isCaseSensitive reads, so the
        // whole CVS cache works case-sensitively.
        mRevCache.setCaseSensitive(true);
        mRevCache.open();
        // The store must already be open, because the CachedCvsRepository constructor calls
        // getInfDb and getCommonStringTables on it.
        mRepositoryCache = new CachedCvsRepository(mRevCache, mIndex, mRepository,
                                                   getCfg().isContentIndexingEnabled());

        // Reads the file back, so the serial comes from a newly created file or from the one that
        // survived upgradeIfNecessary.
        mRepositoryCache.setCacheSerialNumber(RevisionCacheProperties.readExisting(mPropFile).getSerial());
        // reslurp is true only when mkdirs created the cache directory during this call.
        mRepositoryCache.setQuicksearchReslurped(reslurp);
        if (reslurp) {
            mRepositoryCache.setQuicksearchVersion(LuceneIndexes.QUICKSEARCH_VERSION);
        }

        // Built last, so every object this engine exposes already exists when the updater receives
        // the engine.
        mUpdater = new CachedCvsRepositoryUpdater(this);
    }


    protected boolean wantInitialSlurp() {
        return wantInitialSlurp;
    }

    public void rescan(String start, String end) throws UnsupportedOperationException, IllegalStateException {
        // CVS repositories reject every rescan range.
        throw new UnsupportedOperationException("Rescan is not supported on CVS repositories");
    }

    public LogicalPathMatcher getPathMatcher() {
        return null;
    }

    public void doSlurp() {
        // Records the slurp time once pingSlurp returns.
        mUpdater.pingSlurp();
        getStatus().updateLastSlurpTime();
    }

    protected long getPollPeriod() {
        return 5000;
    }

    private void createdb() throws com.evbevex.fisheye.rep.DbException {
        Logs.APP_LOG.info("creating cache store for " + cfg.getName());
        mIndex.createIndexes(true);
    }

    /**
     * reads current cache.properties file
     * check the version number inside
     * if the version differs we wipe existing data and reslurp
     *
     * @throws IOException
     */
    private void upgradeIfNecessary() throws IOException {
        // With no properties file there is nothing to compare, and startEngine then builds a new
        // cache.
        if (mPropFile.isFile()) {
            RevisionCacheProperties props = RevisionCacheProperties.readExisting(mPropFile);
            if (!CACHE_VERSION.equals(props.getVersion())) {
                upgrade();
            }
        }
    }

    private void upgrade() {
        Logs.APP_LOG.info("cache format has changed in this version, upgrading " + cacheDir);

        wantInitialSlurp = true;
        deleteCache(cfg);
        // the repository cache is only created later in startEngine
        if (mRepositoryCache == null) {
            return;
        }
        try {
            mRepositoryCache.setQuicksearchReslurped(true);
            mRepositoryCache.setQuicksearchVersion(LuceneIndexes.QUICKSEARCH_VERSION);
        } catch (DbException e) {
            // Only logged at debug level, so the upgrade always finishes after deleteCache.
            Logs.APP_LOG.debug("Error resetting quicksearch reslurp flag", e);
        }
    }

    public SearchManager getSearchManager() {
        return searchManager;
    }


    public CvsRepository getRepository() {
        return mRepository;
    }

    public MutableRevisionInfoCache makeDataCacheUpdater() throws DbException {
        // Returns the same open store each time, not a new updater object.
        return mRevCache;
    }

    public LuceneConnection getLuceneConnection() {
        return mIndex;
    }

    /**
     * The same CachedCvsRepository instance is returned here and by the two getters below under
     * different types.
     */
    public CachedCvsRepository makeCachedCvsRepository() {
        return mRepositoryCache;
    }

    public RevisionCache getRevisionCache() {
        return mRepositoryCache;
    }

    protected BaseRevisionCache getBaseRevisionCache() {
        return mRepositoryCache;
    }

    public CachedCvsRepositoryUpdater getUpdater() {
        return mUpdater;
    }

    public void forceClose() {
        // Closes the index first, then the revision store.
        mIndex.close();(mRevCache).reallyClose();
        Logs.APP_LOG.debug("Closed engine " + getName());
    }

    public void requestFullscan() {
        getUpdater().requestFullscan();
    }

    public String getLink(RevInfoKey revInfoKey) {
        String rooturl = getCvsCfg().getCvsRoot();
        // For root /cvs, revision 1.2 and path a/b.c the result is "-d :local:/cvs -r 1.2 a/b.c".
        return "-d :local:" + rooturl + " -r " + revInfoKey.getRev() + " " + revInfoKey.getPath().getPath();
    }
}
