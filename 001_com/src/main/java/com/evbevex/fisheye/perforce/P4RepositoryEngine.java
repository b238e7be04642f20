/*
 * Adapts a Perforce repository to the generic RepositoryEngine by building one P4Scanner from the
 * repository config. It hands scanning, caching, search, Lucene access, stopping and closing to
 * that scanner. The constructor sets the scanner's throttle, analyzer and commit block size, and
 * startEngine must then give it the cache directory before starting it. Polling calls doSlurp,
 * which only pings the scanner, while rescan requests are refused with an exception.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.LogicalPathMatcher;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.util.Throttle;

import java.io.IOException;

public class P4RepositoryEngine extends RepositoryEngine {
    private P4Scanner scanner;


    /**
     * The throttle keeps its default setting unless the network settings give a positive
     * calls-per-second rate, so a cps of zero or below leaves it untouched.
     */
    public P4RepositoryEngine(P4RepositoryConfig config) {
        super(config);
        NetworkRepositorySettings ns = config.getNetworkSettings();
        float cps = ns.getCps();
        Throttle throttle = new Throttle();
        if (cps > 0) {
            throttle.setOperationsPerSecond(cps);
        }
        P4RepositoryInfo repoInfo = config.createRespositoryInfo();
        scanner = new P4Scanner(getName(), repoInfo, throttle, getStatus());
        scanner.setMasterAnalyzer(config.getMasterAnalyzer());
        scanner.setCommitBlockSize(config.getBlocksize());
    }

    public void startEngine() throws IOException, DbException {
        // The cache directory comes from the base engine and is not known when the scanner is
        // constructed, so it has to be set here, before start.
        scanner.setCacheDir(cacheDir);
        scanner.start();
    }

    protected void softPassivate() {
        // Passivation releases only the scanner's Lucene connection; the scanner object itself is
        // kept and later calls still go through it.
        getLuceneConnection().close();
    }

    public SearchManager getSearchManager() {
        return scanner.getSearchManager();
    }

    public LuceneConnection getLuceneConnection() {
        return scanner.getLuceneConnection();
    }

    public RevisionCache getRevisionCache() {
        return scanner.getCache();
    }

    protected BaseRevisionCache getBaseRevisionCache() {
        return scanner.getP4Cache();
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

    private P4RepositoryConfig getP4Config() {
        return (P4RepositoryConfig) getCfg();
    }

    protected long getPollPeriod() {
        return getP4Config().getNetworkSettings().getPollPeriod();
    }

    protected boolean wantInitialSlurp() {
        return scanner.wantsInitialSlurp();
    }

    public void rescan(String revtag, String revtagstate) throws UnsupportedOperationException, IllegalStateException {
        throw new UnsupportedOperationException("Rescan is not supported on Perforce repositories");
    }

    public P4Scanner getScanner() {
        return scanner;
    }

    public void requestStop() {
        // Stopping is only requested from the scanner here; forceClose is the path that closes it
        // outright.
        scanner.requestStop();
    }

    public LogicalPathMatcher getPathMatcher() {
        return null;
    }

    public String getLink(RevInfoKey rev) {
        // builds a "p4 -p host:port filelog //depot/path@rev" command line
        P4RepositoryInfo repoInfo = (P4RepositoryInfo) scanner.getRepositoryInfo();
        P4RepositoryConfig config = getP4Config();
        // The revision string must be numeric or Long.valueOf throws NumberFormatException.
        // Example: server host, port 1666, base //depot/proj, path a.txt and rev "42" give "p4 -p
        // host:1666 filelog //depot/proj/a.txt@42".
        long revnum = Long.valueOf(rev.getRev());
        String link = ("p4 -p "
                + repoInfo.getServer()
                + ":" + repoInfo.getPort() +
                " filelog " +
                repoInfo.getServerPath(rev.getPath(), revnum) +
                "@" + revnum);
        return link;
    }
}
