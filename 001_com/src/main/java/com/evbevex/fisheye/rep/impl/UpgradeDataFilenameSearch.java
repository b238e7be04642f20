package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.bucket.BucketGraph;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;

/**
 * Brings an older cache up to what file name search and the line count charts read: the path
 * table and directory tree for every stored revision, and the line count buckets.
 */
public class UpgradeDataFilenameSearch {

    private final String repName;
    private final RepositoryStatus status;
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final boolean caseSensitive;

    public UpgradeDataFilenameSearch(String repName, RepositoryStatus status, InfinityDbHandle dbh,
                                     CommonStringTables stringTables, boolean caseSensitive) {
        this.repName = repName;
        this.status = status;
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
    }

    /**
     * A cache holding revisions but no paths gets its path table and directory tree rebuilt.
     */
    public void upgradeIfNecessary() throws DbException {
        CommonRevInfoDAO dao = new CommonRevInfoDAO(dbh, stringTables, false, caseSensitive);
        if (stringTables.pathDB.getLastId() != -1 || !dao.exists(0)) {
            return;
        }
        Logs.APP_LOG.info("Upgrading file name search data for " + repName);
        status.setMessage("Upgrading file name search data");
        CommonDirInfoDAO dirDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
        try {
            for (int revid = 0; dao.exists(revid); revid++) {
                RevInfoKey key = dao.getKey(revid);
                dirDao.addFileToParent(key.getPath());
                for (Path d = key.getPath().getParent(); !d.isRoot(); d = d.getParent()) {
                    dirDao.addDirToParent(d);
                }
            }
            dbh.commit();
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            status.setMessage("");
        }
    }

    /**
     * Line count buckets from an older version (or none) are rebuilt from the revisions.
     */
    public void initAndUpgradeBuckets(BaseRevisionCache cache) throws DbException {
        BucketGraph graph = new BucketGraph(dbh, repName, caseSensitive, stringTables);
        if (!graph.isAtCurrentVersion()) {
            Logs.APP_LOG.info("Calculating line count data for " + repName);
            graph.reloadFromRevisionCache(cache, status);
            graph.commit();
        }
    }
}
