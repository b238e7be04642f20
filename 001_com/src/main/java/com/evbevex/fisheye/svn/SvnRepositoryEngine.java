/*
 * Runs one svn repository by delegating to a single SvnRepositoryScanner built in the constructor.
 * Search, the Lucene connection and both views of the revision cache all come from that scanner.
 * startEngine gives the scanner the inherited cache directory and then starts it. A slurp is a
 * ping of the scanner, and a rescan re-reads revision properties through it.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.util.Throttle;

import java.io.IOException;

/**
 * Engine that serves a Subversion repository through one SvnRepositoryScanner.
 */
public class SvnRepositoryEngine extends RepositoryEngine {
    private final SvnRepositoryScanner scanner;

    public SvnRepositoryEngine(SvnRepositoryConfig config) {
        super(config);
        Throttle throttle = new Throttle();
        // A rate is set only for a positive cps, so a cps of 0, the default when none is
        // configured, leaves the Throttle as constructed.
        if (config.getNetworkSettings().getCps() > 0) {
            throttle.setOperationsPerSecond(config.getNetworkSettings().getCps());
        }
        // The scanner gets its own newly built SvnRepositoryInfo, which getPathMatcher and getLink
        // later read back from the scanner.
        scanner = new SvnRepositoryScanner(getName(), config.createRepositoryInfo(), config.getPasswordSupplier(), throttle, getStatus());
        scanner.setMasterAnalyzer(config.getMasterAnalyzer());
        scanner.setAccessKey(config.getSvnConfig().getAccess());
        // Without a blocksize in the config, the scanner's commit block size is left as it is.
        if (config.getSvnConfig().isSetBlocksize()) {
            scanner.setCommitBlockSize(config.getSvnConfig().getBlocksize().longValue());
        }
    }

    public void startEngine() throws IOException, DbException {
        // The cache directory is handed over before start so the scanner starts with it already
        // set.
        scanner.setCacheDir(cacheDir);
        scanner.start();
    }

    /**
     * Soft passivation only closes the scanner's Lucene connection.
     */
    protected void softPassivate() {
        getLuceneConnection().close();
    }

    public SearchManager getSearchManager() {
        return scanner.getSearchManager();
    }

    public LuceneConnection getLuceneConnection() {
        return scanner.getLuceneConnection();
    }

    /**
     * getRevisionCache and getBaseRevisionCache both return the scanner's one SvnCache.
     */
    public RevisionCache getRevisionCache() {
        return scanner.getSvnCache();
    }

    protected BaseRevisionCache getBaseRevisionCache() {
        return scanner.getSvnCache();
    }

    public void forceClose() {
        scanner.forceClose();
        Logs.APP_LOG.debug("Closed engine " + getName());
    }

    public void requestFullscan() {
        // ignored
    }

    public void doSlurp() throws DbException, ConfigException {
        scanner.ping();
    }

    protected long getPollPeriod() {
        return ((SvnRepositoryConfig) getCfg()).getNetworkSettings().getPollPeriod();
    }

    protected boolean wantInitialSlurp() {
        return scanner.wantsInitialSlurp();
    }

    /**
     * Re-reads the revision properties (log, author, date, others) of the revisions start to end.
     */
    public void rescan(String start, String end) throws UnsupportedOperationException, IllegalStateException {
        String problem;
        try {
            // Both bounds are parsed as decimal revision numbers, e.g. "12" and "15".
            // updateRevisions returns a problem text, or null when there is none.
            problem = scanner.updateRevisions(Long.parseLong(start), Long.parseLong(end));
        } catch (DbException e) {
            // Database and client failures become the problem text, so each of these failures,
            // like a returned problem, leaves as one IllegalStateException.
            problem = e.getMessage();
        } catch (RepositoryClientException e) {
            problem = e.getMessage();
        }
        if (problem != null) {
            throw new IllegalStateException(problem);
        }
    }

    public SvnRepositoryScanner getScanner() {
        return scanner;
    }

    public void requestStop() {
        // The engine's own stop request comes first, then the scanner is told to stop.
        super.requestStop();
        scanner.requestStop();
    }

    public LogicalPathMatcher getPathMatcher() {
        return ((SvnRepositoryInfo) scanner.getRepositoryInfo()).getPathMatcher();
    }

    /**
     * An svn command line that shows the revision, e.g. "svn log -v -r 12 file:///repo/trunk/A.java".
     */
    public String getLink(RevInfoKey rev) {
        // For example, a key with rev "12" and path trunk/A.java gives "svn log -v -r 12 "
        // followed by the URL of trunk/A.java under the repository root.
        SvnRepositoryInfo repInfo = (SvnRepositoryInfo) scanner.getRepositoryInfo();
        long revnum = Long.parseLong(rev.getRev());
        return "svn log -v -r " + revnum + " " + repInfo.getPathURL(rev.getPath(), revnum);
    }
}
