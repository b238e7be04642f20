/*
 * Scans a Subversion repository into the shared scanner framework. It reads log messages through a
 * throttled client and turns each revision into a change set, with diffs computed either inline or
 * by a background fetcher thread. It also indexes the head content of files that sit under root or
 * trunk containers. The constructor wires one client factory into the cache, the search manager
 * and a diff processor (which gets its own client), and creates the change-set processor; start
 * must run before any DAO-backed method, because it creates the DAOs. Dump loading and
 * revision-property refresh acquire the repository with accessRepository and release it in a
 * finally block.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryScanner;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevListCache;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.diff.DiffFetcher;
import com.evbevex.fisheye.svn.diff.DiffProcessor;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.diff.SvnDiffException;
import com.evbevex.fisheye.svn.dump.DumpReader;
import com.evbevex.fisheye.svn.search.SVNQueryEvaluator;
import com.evbevex.fisheye.util.ISO8601DateHelper;
import com.evbevex.fisheye.util.Throttle;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

/**
 * Responsible for scanning an SVN repository.
 *
 */
public class SvnRepositoryScanner extends RepositoryScanner<LogMessage> {
    /**
     * Client for log, info, list and revision-property calls; the diff processor uses a separate
     * client from the same factory.
     */
    private SvnThrottledClient svnClient;
    private DiffProcessor diffProcessor;
    private DiffChangeSetProcessor creationProcessor;
    private String accessKey;

    /**
     * Number of visited paths between content-indexing checkpoints; it is also what getBatchSize
     * reports to the base class.
     */
    private static final int BATCH_SIZE = 200;
    static final public String MD5_SPECIFIER = "md5:";
    /**
     * Highest revision that getRevList has returned so far; -1 means none yet. Later calls whose
     * endRevision is not beyond it get null.
     */
    private long lastBlockEnd = -1;
    /**
     * Null until start() runs, so every DAO-backed method depends on start having been called.
     */
    private SvnRevInfoDAO dao;
    /**
     * Optional override; when it is null, getContentProvider falls back to the SvnCache.
     */
    private SvnContentProvider contentProvider;

    private final SvnRepositoryInfo repInfo;

    /**
     * Order matters here: the base path history is filled in before the cache is built, and the
     * cache is installed before getSvnCache is used for the search manager and the change-set
     * processor.
     */
    public SvnRepositoryScanner(String name, SvnRepositoryInfo repInfo, SvnPasswordSupplier passwordSupplier, Throttle throttle, RepositoryStatus status) {
        super(name, repInfo, status, repInfo.isCaseSensitive());
        this.repInfo = repInfo;
        SvnClientFactory clientFactory = new SvnClientFactory(name, throttle, passwordSupplier, repInfo.getCommandTimeout());
        this.svnClient = clientFactory.createClient();
        repInfo.fillInRepositoryBasePathHistory(svnClient);
        SvnCache cache = new SvnCache(repInfo);
        setCache(cache);
        setSearchManager(new SearchManager(new SVNQueryEvaluator(getSvnCache())));
        cache.setClientFactory(clientFactory);
        // Caps how much getRevList gathers per call: it keeps fetching chunks until at least 400
        // messages are collected or endRevision is reached.
        setCommitBlockSize(400L);
        this.diffProcessor = new DiffProcessor(repInfo, clientFactory.createClient(), status, diffTextCache);
        this.creationProcessor = new DiffChangeSetProcessor(repInfo, getSvnCache(), status, diffTextCache);
    }

    protected String getCacheVersion() {
        return "23";
    }

    public SvnCache getSvnCache() {
        return (SvnCache) getCache();
    }

    private SvnRepositoryInfo getSvnRepositoryInfo() {
        return (SvnRepositoryInfo) getRepositoryInfo();
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * The value passed to accessRepository is 100 * 1000, while the error text reports it as 100
     * seconds. The full-slurp flag is set once the whole dump has been read, and the repository is
     * released even if reading fails.
     */
    public void loadDump(File dumpFile) throws IOException, RepositoryClientException, DbException {
        long waitTime = 100;
        if (!accessRepository(waitTime * 1000)) {
            throw new DbException("Unable to access repository to perform load after " + waitTime + " seconds");
        }
        try {
            DumpReader reader = new DumpReader(this);
            reader.readDump(dumpFile);
            if (!getStatus().isDoneFullSlurp()) {
                getStatus().setDoneFullSlurp(true);
            }
        }
        finally {
            releaseRepository();
        }
    }

    /**
     * super.start runs first; then two separate DAOs are created, one for this scanner's queries
     * and one owned by the change-set processor.
     */
    public void start() throws IOException, DbException {
        super.start();
        this.dao = getSvnCache().createDAO();
        this.creationProcessor.setDAO(getSvnCache().createDAO());
    }

    /**
     * Walks the set bits of physicalPaths (nextSetBit returns a negative value when none remain)
     * and gathers every revid the DAO records for each path into one segmented set.
     */
    protected SortedIntSet getPathRevids(SortedIntSet physicalPaths) throws DbException {
        SegmentedIntSet outdatedRevids = new SegmentedIntSet();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0; physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            dao.addPathRevIds(outdatedRevids, physicalPathId);

        }
        return outdatedRevids;
    }

    /**
     * Returns null when the range is empty (end before start) or was already covered by an earlier
     * call. Otherwise it fetches chunks until 400 messages or endRevision. For example, start=1
     * and end=5000 first fetch 1..1025; if that yields 400 or more messages, it stops, sets
     * lastBlockEnd to 1025 and returns only those messages.
     */
    protected Long2ObjectMap<LogMessage> getRevList(long startRevision, long endRevision) throws RepositoryClientException {
        Long2ObjectMap<LogMessage> result = null;
        if (endRevision <= lastBlockEnd || endRevision < startRevision) {
            return result;
        }
        result = new Long2ObjectOpenHashMap<LogMessage>();
        long blockStart = startRevision;
        long blockEnd;

        do {
            // To prevent retrieving too much data at once we process the revision in chunks
            if (endRevision > blockStart + 1024) {
                blockEnd = blockStart + 1024;
            } else {
                blockEnd = endRevision;
            }

            Revision startRev = new Revision.Number(blockStart);
            Revision endRev = new Revision.Number(blockEnd);
            final SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
            // The repository root is resolved for blockEnd, so the path in effect at the chunk's
            // end is queried. The last argument is false here, whereas slurpRevisionBlock passes
            // true.
            final LogMessage[] messages = svnClient.logMessages(
                                                                    repositoryInfo.getRepositoryRoot(blockEnd),
                                                                    startRev,
                                                                    endRev,
                                                                    !repositoryInfo.isFollowBaseHistory(),
                                                                    false
            );
            for (LogMessage message : messages) {
                // Keyed by revision number; chunks do not overlap, so no entry is overwritten.
                result.put(message.getRevisionNumber(), message);
            }

            // The next chunk starts one past this one, so no revision is fetched twice.
            blockStart = blockEnd + 1;
        } while (result.size() < getCommitBlockSize() && blockEnd < endRevision);

        // Records where fetching actually stopped, which may be before endRevision when the
        // message cap was reached first.
        lastBlockEnd = blockEnd;
        return result;
    }

    protected SortedIntSet getRevidsInChangeSetRange(long startRevision, long endRevision) throws DbException {
        return dao.getRevidsInChangeSetRange(startRevision, endRevision);
    }

    /**
     * Two DAO steps: it first finds the revids of change sets in the range, then maps them to
     * their physical path ids.
     */
    protected SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException {

        SortedIntSet revids = dao.getRevidsInChangeSetRange(startRevision, endRevision);

        return dao.getPhysicalPaths(revids);
    }

    /**
     * Re-indexes head content for each physical path under a root: or trunk: container. One temp
     * file in the repository temp dir is reused for every export and deleted in the finally block.
     * Progress is checkpointed into the scan properties so that work already committed is
     * recorded.
     */
    protected void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException {
        final SvnCache cache = getSvnCache();
        File contentFile = File.createTempFile("content", null, getRepositoryInfo().getRepoTempDir());

        final SvnLogicalPathMatcher pathMatcher = getSvnRepositoryInfo().getPathMatcher();

        try {
            int pathIndex = 0;
            final int count = physicalPaths.cardinality();

            // The loop ends early on a stop request; the final reset below is then skipped, so
            // CONTENT_LASTPATHID keeps the last checkpoint.
            for (int physicalPathId = physicalPaths.nextSetBit(0);
                 physicalPathId >= 0 && !getStatus().isStopRequested();
                 physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {

                // Counts every visited path, including those filtered out or not exported, so
                // checkpoints fall on every 200th visited path.
                pathIndex++;

                // We are only interested in paths below trunk or root
                final Path physicalPath = dao.getPhysicalPath(physicalPathId);

                if(getRepositoryInfo().isPathInRepo(physicalPath)){
                    // Only container ids starting with root: or trunk: are indexed; all other
                    // containers are skipped.
                    final String containerId = pathMatcher.getContainerId(physicalPath);
                    if (containerId.startsWith("root:") ||
                            containerId.startsWith("trunk:")) {
                        // Resolves the head revision in three steps: the latest change-set id for
                        // the path, then the revid for that path and change set, then the revision
                        // record, which may be null.
                        long csid = dao.getLatestPathChange(physicalPath);
                        int revid = dao.getRevId(physicalPath, csid);
                        final SvnRevInfo revision = dao.loadRevision(revid);

                        // See if it is a file with contents that can be exported
                        boolean doExport = true;
                        // Skips missing, binary and dead revisions, any file type other than TYPE_FILE,
                        // and svn:special entries, so only ordinary file content is exported.
                        if (revision == null || revision.isBinary() || revision.isDead()) {
                            doExport = false;
                        } else if (revision.getFileType() != FileRevision.TYPE_FILE) {
                            doExport = false;
                        } else if (revision.getProperties().containsKey("svn:special")) {
                            doExport = false;
                        }

                        if (doExport) {
                            getStatus().setMessage("Indexing content: " + physicalPath + " (" + pathIndex + " of " + count + ")");
                            indexFileContent(getContentProvider(), contentFile, physicalPath, revision);
                        }
                    }
                }

                // Every BATCH_SIZE-th visited path stores the current path id, commits, and passes
                // that id to clearSetUpto. For example, the 400th visited path records its own id
                // even if it was not exported.
                if (pathIndex % BATCH_SIZE == 0) {
                    cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID, physicalPathId);
                    cache.commit();
                    clearSetUpto(physicalPaths, physicalPathId);
                }
            }
        }
        finally {
            contentFile.delete();
        }
        // Runs only after a full pass: it marks completion with -1, commits, and clears past the
        // highest set bit by passing length() + 1.
        if (!getStatus().isStopRequested()) {
            cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID, -1);
            cache.commit();
            clearSetUpto(physicalPaths, physicalPaths.length() + 1);
        }
    }

    protected ChangeSet getChangeSet(long id) throws DbException {
        return dao.loadChangeSet(id, getRepositoryInfo().getName());
    }

    protected int getBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    protected CommonRevInfoDAO getCommonRevInfoDAO() {
        return dao.getCommonRevInfoDAO();
    }

    /**
     * The file is deleted first, so the exists() check below reflects this export only. Export
     * exceptions are logged and treated as not exported. Files at or above
     * CommonIndexer.MAX_HEAD_BYTES are skipped; the rest are indexed with the charset the provider
     * reports for the revision's key.
     */
    private void indexFileContent(SvnContentProvider contentProvider, File contentFile, Path physicalPath, SvnRevInfo revision) throws IOException, DbException {
        contentFile.delete();
        boolean exported = false;
        try {
            exported = contentProvider.exportContent(physicalPath, contentFile, revision.getSvnRevision());

        } catch (RepositoryClientException e) {
            Logs.APP_LOG.warn("Error exporting content for indexing", e);

        }

        if (!exported) {
            Logs.APP_LOG.warn("Skipping " + physicalPath + " as content is not available");
        } else if (contentFile.length() >= CommonIndexer.MAX_HEAD_BYTES) {
            Logs.APP_LOG.warn("Not indexing contents of HEAD of " + physicalPath + " because its size"
                    + " (" + contentFile.length() + "B)"
                    + " is too large (limit is 5MB)");
        } else if (!contentFile.exists()) {
            Logs.APP_LOG.error("Not indexing contents of HEAD of " + physicalPath
                    + " because content was not exported");
        } else {
            final Charset encoding = contentProvider.getTextEncoding(revision.getRevInfoKey());
            getIndexer().indexContent(revision, contentFile, encoding, false);
        }
    }

    /**
     * The settings check runs before the access ping, and each step builds its own tester around
     * the shared client.
     */
    protected void validateRepo() throws ConfigException {
        checkRepoSettings();
        validateAccess();
    }

    /**
     * Starts the fetcher on a daemon thread, so an unfinished fetcher does not keep the JVM alive.
     * slurpRevisionBlock feeds it messages and stops it in its finally block.
     */
    private DiffFetcher createDiffFetcherThread() {
        DiffFetcher diffFetcher = new DiffFetcher();
        diffFetcher.setProcessor(diffProcessor);
        Thread fetcherThread = new Thread(diffFetcher, "FishEye SVN Diff Fetcher");
        fetcherThread.setDaemon(true);
        fetcherThread.start();
        return diffFetcher;
    }

    /**
     * Asks info2 for the repository root at HEAD. If info2 returns nothing, the answer is the
     * highest last-changed revision among the root's listing entries. Otherwise it uses the
     * last-changed revision, or the entry's own revision when that is 0 or less. A ConfigException
     * is thrown when the result is still negative, for example when the listing is empty.
     */
    protected long getLatestRevision() throws RepositoryClientException, ConfigException {
        SvnRepositoryInfo repInfo = getSvnRepositoryInfo();
        long latestRevision = -1;
        Info2[] info = svnClient.info2(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, false);
        if (info.length == 0) {
            // Try list
            DirEntry[] dirEntries = svnClient.list(repInfo.getRepositoryRoot(-1), Revision.HEAD, Revision.HEAD, false);
            if (dirEntries.length != 0) {
                for (DirEntry entry : dirEntries) {
                    if (entry.getLastChangedRevisionNumber() > latestRevision) {
                        latestRevision = entry.getLastChangedRevisionNumber();
                    }
                }
            }
        } else {
            // Fall back to the revision when no valid last changed revision is reported
            latestRevision = info[0].getLastChangedRev();
            if (latestRevision <= 0) {
                latestRevision = info[0].getRev();
            }

        }

        if (latestRevision < 0) {
            throw new ConfigException("Unable to determine latest revision of the Subversion repository: " + repInfo.getRepositoryDescriptor());
        }

        return latestRevision;
    }

    protected boolean processTags() throws RepositoryClientException, DbException {
        return false;
    }

    protected void setCreateOnDemand(boolean createOnDemand) {
        creationProcessor.setCreateAsRequired(createOnDemand);
    }

    protected void createInitialImport(RevListCache<LogMessage> revListCache, long startRevision) throws DbException {
        creationProcessor.createInitialImport(revListCache.getRevisions(), startRevision);
    }

    /**
     * Requests a single log message from revision 0 to HEAD and takes its number. Revision 0 is
     * mapped to 1, and when no message comes back the method warns and also returns 1.
     */
    protected long getFirstRevision() throws RepositoryClientException {
        long firstRev = -1;

        final SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
        LogMessage[] messages = svnClient.logMessages(
                                                         repositoryInfo.getRepositoryRoot(-1),
                                                         new Revision.Number(0),
                                                         Revision.HEAD,
                                                         !repositoryInfo.isFollowBaseHistory(),
                                                         false,
                                                         1
        );

        if (messages.length >= 1) {
            firstRev = messages[0].getRevisionNumber();
            if (firstRev == 0) {
                // start from revision 1 rather than 0
                firstRev = 1;
            }
        }
        if (firstRev < 0) {
            Logs.APP_LOG.warn("Unable to determine initial revision in repository");
            firstRev = 1L;
        }
        return firstRev;
    }

    private void checkRepoSettings() throws ConfigException {
        SvnRepositoryTester tester = new SvnRepositoryTester(svnClient, getSvnRepositoryInfo(), accessKey);
        tester.checkRepoSettings();
    }

    protected void validateAccess() throws ConfigException {
        final SvnRepositoryInfo repoInfo = getSvnRepositoryInfo();
        SvnRepositoryTester tester = new SvnRepositoryTester(svnClient, repoInfo, accessKey);
        tester.pingAndValidateAccess(getSvnRepositoryInfo().getRepositoryRoot(-1), getStatus());
    }

    /**
     * numRevs is endRevision minus startRevision, so the background fetcher is used only when that
     * difference exceeds 1. For example, 10..12 gives 2 and uses the fetcher, while 10..11 gives 1
     * and computes diffs inline. For each message, diff info is obtained, revision properties are
     * attached, and the change set is created. The method returns endRevision.
     */
    protected long slurpRevisionBlock(long startRevision, long endRevision) throws DbException, RepositoryClientException {
        Logs.APP_LOG.info("Slurping from " + startRevision + " to " + endRevision);
        Revision startRev = new Revision.Number(startRevision);
        Revision endRev = new Revision.Number(endRevision);
        Timer timer = new Timer("SVN Slurp on " + getRepositoryInfo().getRepositoryDescriptor());
        getStatus().setMessage("Reading revisions " + startRevision + " to " + endRevision + ".");

        final SvnRepositoryInfo repositoryInfo = getSvnRepositoryInfo();
        LogMessage[] messages = svnClient.logMessages(
                                                         repositoryInfo.getRepositoryRoot(endRevision),
                                                         startRev,
                                                         endRev,
                                                         !repositoryInfo.isFollowBaseHistory(),
                                                         true
        );
        // A null message array skips processing, and the method still returns endRevision.
        if (messages != null) {
            getStatus().setMessage("Fetching diffs.");
            DiffFetcher diffFetcher = null;
            try {
                long numRevs = endRevision - startRevision;
                if (numRevs > 1) {
                    diffFetcher = createDiffFetcherThread();
                    diffFetcher.processMessages(messages);
                }
                // A stop request ends the loop between revisions; revisions already processed have
                // had their change sets created.
                for (int index = 0; index < messages.length && !getStatus().isStopRequested(); index++) {
                    LogMessage message = messages[index];
                    Logs.APP_LOG.debug("Processing revision " + message.getRevisionNumber() + " in " + getRepositoryInfo().getRepositoryDescriptor());
                    MessageInfo messageInfo;
                    try {
                        if (diffFetcher == null) {
                            messageInfo = diffProcessor.processMessage(message);
                        } else {
                            messageInfo = diffFetcher.getMessageInfo(message);
                        }
                    } catch (SvnDiffException e) {
                        throw new DbException("Problem getting diff information for rev" + message.getRevisionNumber(), e);
                    }
                    if (messageInfo == null) {
                        throw new DbException("Problem getting diff information for rev" + message.getRevisionNumber());
                    }
                    // Revision properties are fetched with a separate call per revision against
                    // that revision's repository root.
                    messageInfo.setRevProps(svnClient.revProperties(getSvnRepositoryInfo().getRepositoryRoot(message.getRevisionNumber()), message.getRevision()));
                    getStatus().setMessage("Processing revision " + message.getRevisionNumber());
                    creationProcessor.createChangeSet(message, messageInfo);
                }
            } finally {
                if (diffFetcher != null) {
                    Logs.APP_LOG.debug("Stopping diff fetcher");
                    diffFetcher.stopProcessing();
                }
            }
        }
        timer.end();
        return endRevision;
    }

    /**
     * Re-reads revision properties for every stored change set from start to end and applies any
     * differences. It returns null on success, or a message when the repository cannot be acquired
     * within the value 10000 passed to accessRepository. Each change set is committed on its own,
     * so earlier ones stay committed if a later one fails.
     */
    public String updateRevisions(long start, long end) throws DbException, RepositoryClientException {
        String resultMessage = null;
        if (!accessRepository(10000)) {
            resultMessage = "Unable to update revisions as repository is busy with another operation";
        } else {
            boolean rollbackRequired = false;
            final SvnCache cache = getSvnCache();
            try {
                LongSet changesets = cache.getChangesets(start, end);
                long first = -1;
                long last = -1;
                // Tracks the lowest and highest change-set ids seen, so that metadata is
                // re-indexed once over that span after all updates.
                for (LongIterator i = changesets.iterator(); i.hasNext();) {
                    long csid = i.nextLong();
                    if (first == -1 || first > csid) {
                        first = csid;
                    }
                    if (last == -1 || last < csid) {
                        last = csid;
                    }
                    Logs.APP_LOG.debug("Updating revision:" + csid);
                    SvnChangeSet changeSet = (SvnChangeSet) cache.getChangeSet(Long.toString(csid));
                    PropertyData[] revProps = svnClient.revProperties(
                                                                         getSvnRepositoryInfo().getRepositoryRoot(csid),
                                                                         new Revision.Number(csid)
                    );
                    // The flag is set only around update and commit. If either throws, the finally
                    // block rolls back that change set's uncommitted changes.
                    rollbackRequired = true;
                    updateChangeSet(cache, changeSet, revProps);
                    cache.commit();
                    rollbackRequired = false;
                }
                // Skipped when the range held no change sets, since first and last then stay -1.
                if (first != -1 && last != -1) {
                    indexMetadata(first, last);
                }
            }
            finally {
                if (rollbackRequired) {
                    resultMessage = "Some updates were rolledback due to error";
                    cache.rollback();
                }
                releaseRepository();
            }
        }
        return resultMessage;
    }

    /**
     * Null-valued properties are ignored. svn:log, svn:author and svn:date are compared with the
     * stored values and rewritten only if they differ; every other property is upserted and
     * remembered. Afterwards, stored revision properties not in that remembered set are passed to
     * the cache for purging.
     */
    private void updateChangeSet(SvnCache cache, SvnChangeSet changeSet, PropertyData[] revProps) throws DbException {
        final Set<String> revPropSet = new HashSet<String>();
        for (PropertyData revProp : revProps) {
            String name = revProp.getName();
            String value = revProp.getValue();
            if (value != null) {
                if (name.equals("svn:log")) {
                    if (!value.equals(changeSet.getComment())) {
                        Logs.APP_LOG.debug("Updating svn:log for " + changeSet.getId());
                        updateRevisionComment(cache, changeSet, value);
                    }
                } else if (name.equals("svn:author")) {
                    if (!value.equals(changeSet.getAuthor())) {
                        Logs.APP_LOG.debug("Updating svn:author for " + changeSet.getId());
                        updateRevisionAuthor(cache, changeSet, value);
                    }
                } else if (name.equals("svn:date")) {
                    try {
                        // A value that fails to parse is logged and leaves the stored date
                        // unchanged.
                        long newDate = ISO8601DateHelper.parse(value).getTime();
                        if (newDate != changeSet.getDate()) {
                            Logs.APP_LOG.debug("Updating svn:date for " + changeSet.getId());
                            updateRevisionDate(cache, changeSet, newDate);
                        }
                    } catch (ISO8601DateHelper.InvalidDateException e) {
                        Logs.APP_LOG.error("Unable to update date value: " + value, e);
                    }
                } else {
                    // Update revprop (creating in revprop table if not found)
                    Logs.APP_LOG.debug("Updating " + name + " revprop for " + changeSet.getId());
                    updateRevisionProperty(cache, changeSet, name, value);
                    revPropSet.add(name);
                }
            }
        }
        // The change-set id must parse as a long, or a NumberFormatException escapes.
        removePurgedRevProps(cache, Long.parseLong(changeSet.getId()), revPropSet);
    }

    private void removePurgedRevProps(SvnCache cache, long csid, Set retainSet) throws DbException {
        cache.removePurgedRevProps(csid, retainSet);
    }

    private void updateRevisionProperty(SvnCache cache, SvnChangeSet changeSet, String name, String value) throws DbException {
        long csid = Long.parseLong(changeSet.getId());
        cache.updateRevisionProperty(csid, name, value);
    }

    /**
     * The new comment is written to every revision info key of the change set, so each file
     * revision carries the same comment.
     */
    private void updateRevisionComment(SvnCache cache, SvnChangeSet changeSet, String value) throws DbException {
        // Update path revs
        for (Iterator<RevInfoKey> i = changeSet.getRevisionInfoKeys(); i.hasNext();) {
            RevInfoKey key = i.next();
            cache.updateRevisionComment(key, value);
        }
    }

    /**
     * Applies the author to each revision info key of the change set, so all file revisions stay
     * consistent.
     */
    private void updateRevisionAuthor(SvnCache cache, SvnChangeSet changeSet, String value) throws DbException {
        // Update path revs
        for (Iterator<RevInfoKey> i = changeSet.getRevisionInfoKeys(); i.hasNext();) {
            RevInfoKey key = i.next();
            cache.updateRevisionAuthor(key, value);
        }
    }

    /**
     * Applies the date, in milliseconds, to each revision info key of the change set.
     */
    private void updateRevisionDate(SvnCache cache, SvnChangeSet changeSet, long date) throws DbException {
        for (Iterator<RevInfoKey> i = changeSet.getRevisionInfoKeys(); i.hasNext();) {
            RevInfoKey key = i.next();
            cache.updateRevisionDate(key, date);
        }
    }

    /**
     * Forwards the stop request to both processors; the loops in this class check
     * getStatus().isStopRequested() on their own.
     */
    public void requestStop() {
        diffProcessor.requestStop();
        creationProcessor.requestStop();
    }

    /**
     * Delegates to the same change-set processor that slurpRevisionBlock uses, so change sets are
     * created the same way from outside this class.
     */
    public void createChangeSet(LogMessage logMessage, MessageInfo messageInfo) throws DbException {
        creationProcessor.createChangeSet(logMessage, messageInfo);
    }

    public void setContentProvider(SvnContentProvider contentProvider) {
        this.contentProvider = contentProvider;
    }

    /**
     * Returns the explicitly set provider when there is one, otherwise the SvnCache.
     */
    public SvnContentProvider getContentProvider() {
        SvnContentProvider provider = this.contentProvider;
        if(provider == null) {
            provider = getSvnCache();
        }
        return provider;
    }
}
