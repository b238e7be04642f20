/*
 * Holds what a scanned repository's cache works through: the InfinityDb handle, the common string
 * tables, a Lucene connection and analyzer, and a serial number. setDatabase must come before
 * start(), which builds the string tables and the utilDAO that every property accessor reads and
 * writes. commit and rollback go straight to the database. Scan progress is stored as long
 * properties: the indexing phase as an enum ordinal, two revision markers and an initial-done flag
 * stored as 1.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.analysis.Analyzer;

/**
 * The cache of a scanned repository (Subversion, Perforce): its store, its Lucene indexes and the
 * scan progress RepositoryScanner keeps in the store's properties.
 */
public abstract class RepositoryCache extends BaseRevisionCache {

    private InfinityDbHandle db;
    private CommonStringTables stringTables;
    private LuceneConnection luceneConnection;
    private Analyzer masterAnalyzer;
    private long cacheSerialNumber;

    public void setDatabase(InfinityDbHandle db) {
        this.db = db;
    }

    public InfinityDbHandle getInfDb() {
        return db;
    }

    public CommonStringTables getCommonStringTables() {
        return stringTables;
    }

    public void setLuceneConnection(LuceneConnection luceneConnection) {
        this.luceneConnection = luceneConnection;
    }

    public LuceneConnection getLuceneConnection() {
        return luceneConnection;
    }

    public void setMasterAnalyzer(Analyzer masterAnalyzer) {
        this.masterAnalyzer = masterAnalyzer;
    }

    public Analyzer getMasterAnalyzer() {
        return masterAnalyzer;
    }

    public long getCacheSerialNumber() {
        return cacheSerialNumber;
    }

    public void setCacheSerialNumber(long cacheSerialNumber) {
        this.cacheSerialNumber = cacheSerialNumber;
    }

    /**
     * Needs the database set first.
     */
    public void start() throws IOException, DbException {
        // Both are built over the same handle; until this runs getCommonStringTables returns null.
        stringTables = new CommonStringTables(db);
        utilDAO = new CommonUtilDAO(db, stringTables);
    }

    public void commit() throws DbException {
        try {
            db.commit();
        } catch (IOException e) {
            // A commit IOException surfaces as DbException, while a rollback failure below is only
            // logged.
            throw new DbException(e);
        }
    }

    public void rollback() {
        try {
            db.rollback();
        } catch (IOException e) {
            // Logged, not thrown, so a caller already handling one error is not hit by a second
            // exception.
            Logs.APP_LOG.error("Unable to roll back the cache of " + getRepositoryName(), e);
        }
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return getCommonRevInfoDAO().getKey(revid);
    }

    public long getLastModifiedDate() throws DbException {
        return utilDAO.getLongProperty(CommonProperties.LAST_MODIFIED, 0);
    }

    private CommonDirInfoDAO getDirDAO() {
        // A new DAO on each call over the shared tables, so directory lookups follow
        // isCaseSensitive().
        return new CommonDirInfoDAO(db, stringTables, isCaseSensitive());
    }

    public Path[] listFiles(Path dir) throws DbException {
        Collection<Path> paths = getDirDAO().listFiles(dir);
        return paths.toArray(new Path[paths.size()]);
    }

    public Path[] listDirs(Path dir) throws DbException {
        Collection<Path> paths = getDirDAO().listDirs(dir);
        return paths.toArray(new Path[paths.size()]);
    }

    public boolean isDir(Path path) throws DbException {
        // A path counts as a directory only when the directory DAO has an entry for it.
        return getDirDAO().exists(path);
    }

    public IndexingState getIndexingPhase() throws DbException {
        // A missing property gives PROCESSING_REVISIONS, ordinal 0; a stored 2 maps to
        // INDEXING_CONTENT through values().
        long phase = utilDAO.getLongProperty(CommonProperties.INDEXING_PHASE, IndexingState.PROCESSING_REVISIONS.ordinal());
        return IndexingState.values()[(int) phase];
    }

    public void setIndexingPhase(IndexingState state) throws DbException {
        utilDAO.setLongProperty(CommonProperties.INDEXING_PHASE, state.ordinal());
    }

    public long getPhase1Revision() throws DbException {
        // 0 when the property is absent, for this getter and for getPhase2Revision.
        return utilDAO.getLongProperty(CommonProperties.PHASE1_SLURP, 0);
    }

    public void setPhase1Revision(long revision) throws DbException {
        utilDAO.setLongProperty(CommonProperties.PHASE1_SLURP, revision);
    }

    public long getPhase2Revision() throws DbException {
        return utilDAO.getLongProperty(CommonProperties.PHASE2_SLURP, 0);
    }

    public void setPhase2Revision(long revision) throws DbException {
        utilDAO.setLongProperty(CommonProperties.PHASE2_SLURP, revision);
    }

    public boolean isInitialScanDone() throws DbException {
        // Only the exact value 1 counts as done; an absent property reads as 0.
        return utilDAO.getLongProperty(CommonProperties.INITIAL_DONE, 0) == 1;
    }

    public void markInitialScanDone() throws DbException {
        utilDAO.setLongProperty(CommonProperties.INITIAL_DONE, 1);
    }

    public boolean hasScanProperty(CommonProperties property) throws DbException {
        // Lets callers tell an absent property apart from one stored equal to the default that
        // getScanProperty would return.
        return utilDAO.hasProperty(property);
    }

    public long getScanProperty(CommonProperties property, long defaultValue) throws DbException {
        return utilDAO.getLongProperty(property, defaultValue);
    }

    public void setScanProperty(CommonProperties property, long value) throws DbException {
        utilDAO.setLongProperty(property, value);
    }
}
