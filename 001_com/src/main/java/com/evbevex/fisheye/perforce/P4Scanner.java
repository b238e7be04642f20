/*
 * Reads Perforce changelists through a P4Client and records them in the repository cache through a
 * P4RevInfoDAO: file revisions, ancestor links, line counts, hunks, jobs, branch update times and
 * labels. Scanning runs through slurpRevisionBlock. It refreshes branch specs, fetches changelists
 * with their diffs and hands each to processChangeList, which builds one P4RevInfo per
 * in-repository path, dispatches it by action to the add, edit, delete and copy handlers, then
 * counts lines of newly added text files. processTags syncs labels, and indexUpdatedContent
 * streams head contents to the indexer in batches. The client and DAO used everywhere are only set
 * by start(), and branchSpecs is the state shared between branch loading and branch assignment.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4ChangeList;
import com.evbevex.fisheye.perforce.client.P4ChangePath;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4ClientFactory;
import com.evbevex.fisheye.perforce.client.P4FileSpec;
import com.evbevex.fisheye.perforce.client.P4Fix;
import com.evbevex.fisheye.perforce.client.P4InputDemuxer;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.perforce.client.P4Label;
import com.evbevex.fisheye.perforce.client.P4Process;
import com.evbevex.fisheye.perforce.client.P4Visitor;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.perforce.search.P4QueryEvaluator;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryScanner;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevListCache;
import com.evbevex.fisheye.rep.impl.CommonIndexer;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.search.SearchManager;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.Throttle;
import com.evbevex.fisheye.util.Timer;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;

import it.unimi.dsi.fastutil.longs.Long2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Scans a Perforce repository into the FishEye cache.
 *
 */
public class P4Scanner extends RepositoryScanner<P4ChangeList> {
    /**
     * Created by start() from the factory and used for every server request, including the cancel
     * in requestStop, so no scanning method works before start() has run.
     */
    private P4Client client;
    /**
     * Created by start() from the P4Cache after the client, and the only route by which revisions,
     * tags, jobs and branch times reach the database.
     */
    private P4RevInfoDAO dao;
    /**
     * Built once in the constructor and also handed to the cache, so scanner and cache obtain
     * clients from the same factory and throttle.
     */
    private final P4ClientFactory clientFactory;

    /**
     * Returned by getBatchSize for the superclass to use.
     */
    private static final int BATCH_SIZE = 400;
    /**
     * processChangeList counts lines in chunks of at most this many added files; for example 4500
     * added files are handled as 2000, then 2000, then 500.
     */
    private static final int ADDEDFILE_BATCHSIZE = 2000;

    /**
     * Null means the stored branch times have not yet been read; updateBranchMappings loads them
     * on its first call and keeps the map current afterwards.
     */
    private Map<String, Long> branchTimes = null;
    /**
     * Keyed by branch spec name and holding only specs that loadBranchInfo accepted;
     * getChangePathBranch searches it to name a revision's branch, and getBranchSpecs hands out
     * this same map.
     */
    private Map<String, P4BranchSpec> branchSpecs = new HashMap<String, P4BranchSpec>();

    private boolean createOnDemand;

    /**
     * Identifies if initial repository import is currently taking place
     * during scanner operation.
     */
    private boolean initialImportInProgress;

    /**
     * Installs a P4Cache as the cache, builds the search manager over that cache, and creates the
     * client factory that both the scanner and the cache use.
     */
    public P4Scanner(String name, P4RepositoryInfo repInfo, Throttle throttle, RepositoryStatus status) {
        super(name, repInfo, status, repInfo.isCaseSensitive());
        P4Cache cache = new P4Cache(repInfo);
        setCache(cache);
        setSearchManager(new SearchManager(new P4QueryEvaluator(getP4Cache())));
        clientFactory = new P4ClientFactory(repInfo, throttle);
        cache.setClientFactory(clientFactory);
        // getRevList keeps gathering changelists until it holds at least this many, so 200 sets
        // the size of each block it returns.
        setCommitBlockSize(200L);
    }


    /**
     * The superclass starts first; a client creation failure is rethrown as DbException so callers
     * see only the declared exception types, and the DAO is created only after the client
     * succeeded.
     */
    public void start() throws IOException, DbException {
        super.start();
        try {
            client = clientFactory.createClient();
            client.setRepoStatus(getStatus());
        } catch (P4ClientException e) {
            throw new DbException(e);
        }
        dao = getP4Cache().createDAO();
    }

    /**
     * Collects changelists between the two numbers in windows of up to 8192 numbers, stopping once
     * the commit block size is reached or the window reaches endRevision. A failed request keeps
     * the same window start but cuts the window to a quarter, and each success doubles it back
     * toward 8192; 8192 failing repeatedly goes 2048, 512, 128, 32, 8, 2, 0, and zero ends the
     * loop with an exception.
     */
    protected Long2ObjectMap<P4ChangeList> getRevList(long startRevision, long endRevision) throws RepositoryClientException {
        Long2ObjectMap<P4ChangeList> result = null;
        long blockStart = startRevision;
        long blockLookAhead = 8192; // find 8k revs at a time
        long blockEnd;
        do {
            // With blockStart 1 and endRevision 20000 the window ends at 8192; once endRevision is
            // no more than blockStart plus the look-ahead, the window ends exactly at endRevision.
            if (endRevision > blockStart + blockLookAhead) {
                blockEnd = blockStart + blockLookAhead - 1;
            } else {
                blockEnd = endRevision;
            }
            try {
                Long2ObjectMap<P4ChangeList> revs = client.getChangeLists(blockStart, blockLookAhead, blockEnd, false, null);
                if (result == null) {
                    result = revs;
                } else {
                    // Later windows are merged into the first result map, so the returned map
                    // holds every changelist fetched across windows.
                    result.putAll(revs);
                }
                // The next window starts only after a success; on failure blockStart is unchanged
                // so the same numbers are requested again with the smaller window.
                blockStart = blockEnd + 1;
                // Look-ahead values are always 8192 divided by a power of four, so doubling climbs
                // back through powers of two and never passes 8192.
                if (blockLookAhead < 8192) {
                    blockLookAhead = blockLookAhead << 1; // bump it up again
                }
            } catch (P4ClientException e) {
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get revlist due to:" + e.getMessage());
                blockLookAhead = blockLookAhead >> 2; // the request failed - retry with a smaller block

            }
            //keep getting p4 revs until we have reached the end revision or have enough revs
        } while (blockLookAhead != 0 && ((result == null || result.size() < getCommitBlockSize()) && blockEnd < endRevision));
        // Zero is reached only through repeated failures, since successes never lower the
        // look-ahead.
        if (blockLookAhead == 0) {
            throw new P4ClientException("Unable to get P4 changelists");
        }
        return result;
    }

    public P4Cache getP4Cache() {
        // The cast holds because the constructor installs a P4Cache as the cache.
        return (P4Cache) getCache();
    }

    protected void validateRepo() throws ConfigException {
        // The connection test runs on the client created by start().
        P4RepoTester tester = new P4RepoTester(client);
        tester.testConnection();
    }

    /**
     * Branch specs are refreshed before any changelist is processed, so addPathInfo assigns
     * branches from current mappings. Changelists arrive in a sorted map and are processed in
     * ascending number order, checking for a stop request before each one. Jobs for all attached
     * job names are fetched before processing and written after it. The return value is the number
     * of the last changelist fetched, or endRevision unchanged when none came back.
     */
    protected long slurpRevisionBlock(long startRevision, long endRevision) throws RepositoryClientException, DbException {

        Timer timer = new Timer("Slurping from " + startRevision + " to " + endRevision);

        updateBranchMappings();
        // Unlike getRevList, this call passes true and the diff text cache, and a look-ahead of
        // zero.
        Long2ObjectSortedMap<P4ChangeList> changeLists = client.getChangeLists(startRevision, 0, endRevision, true, diffTextCache);
        // Job details are gathered here, before processing, from the same fetched changelists.
        Map<String, P4Job> jobInfo = getJobInfo(changeLists);
        if (changeLists.size() != 0) {
            long firstFetched = changeLists.firstLongKey();
            long lastFetched = changeLists.lastLongKey();
            getStatus().setMessage("Processing changelists " + firstFetched + " to " + lastFetched);
            getStatus().setMessage("Processing " + changeLists.size() + " change lists");
            for (P4ChangeList changeList : changeLists.values()) {
                if (getStatus().isStopRequested()) {
                    break;
                }
                processChangeList(changeList, false);
            }
            // Reporting the last fetched number lets the caller continue from there rather than
            // from the requested end.
            endRevision = lastFetched;
        }

        // Jobs are written only when there are any and no stop has been requested.
        if (!jobInfo.isEmpty() && !getStatus().isStopRequested()) {
            for (Map.Entry<String,P4Job> entry : jobInfo.entrySet()) {
                dao.updateJob(entry.getValue());
            }
        }
        timer.end();
        return endRevision;
    }

    /**
     * branchTimes is loaded from the database on the first call only, together with the specs of
     * the branches it names. After that a branch's spec is reloaded only when its update time is
     * unseen or newer, and null times are ignored.
     */
    private void updateBranchMappings() throws P4ClientException, DbException {
        if (branchTimes == null) {
            branchTimes = new HashMap<String, Long>();
            // The stored times are read once, and the spec of every branch they name is loaded so
            // branchSpecs is populated before new times are compared.
            dao.loadBranchTimes(branchTimes);
            for (String branchName : branchTimes.keySet()) {
                loadBranchInfo(branchName);
            }
        }
        Map<String, Long> updatedTimes = client.getBranchUpdateTimes();
        for (Map.Entry<String, Long> entry : updatedTimes.entrySet()) {
            String branchName = entry.getKey();
            Long newTime = entry.getValue();
            if (newTime != null) {
                Long oldTime = branchTimes.get(branchName);
                Logs.APP_LOG.debug("Checking for branch: " + branchName + ", old update time is " + oldTime + ", and update new time is " + newTime);
                // With a stored time of 100, a reported time of 100 changes nothing, while 150
                // writes the new time to the database, updates the map and reloads the spec.
                if (oldTime == null || newTime > oldTime) {
                    Logs.APP_LOG.debug("new update time is newer");
                    // changed
                    dao.updateBranchTime(branchName, newTime);
                    branchTimes.put(branchName, newTime);
                    loadBranchInfo(branchName);
                }
            }
            // The stop check runs after each branch, so a stop leaves later branches with their
            // old stored times.
            if (getStatus().isStopRequested()) {
                return;
            }
        }
    }

    private void loadBranchInfo(String branchName) throws P4ClientException {
        // A null spec from the client leaves branchSpecs untouched for that name.
        P4BranchSpec branchSpec = client.getBranchSpec(branchName);
        if (branchSpec != null) {
            for (P4BranchMapping mapping : branchSpec.getMappings()) {
                // Passing -1 as the changelist number, the spec is kept when at least one mapping
                // has both its source and target inside the repository; one such mapping is
                // enough, hence the break.
                if (getRepositoryInfo().isPathInRepo(mapping.getTo(), -1) && getRepositoryInfo().isPathInRepo(mapping.getFrom(), -1)) {
                    branchSpecs.put(branchSpec.getName(), branchSpec);
                    break;
                }
            }
        }
    }

    /**
     * inserts a new revision into the FishEye cache.  Adds the ancestor link of the path to the parameter
     *
     * @param revInfo  the revision to insert
     * @param ancestor optional, the ancestor revision
     * @return revid of newly added path
     * @throws DbException if there is an error writing to database
     */
    private int insertNewRevision(P4RevInfo revInfo, AncestorLink ancestor) throws DbException {
        // Parent directory rows are created before the file row is inserted, so the path hierarchy
        // exists when the revision is stored.
        createParentDir(revInfo.getPath().getParent());
        // The repository's store-diffs setting is passed along, so hunks are written only when
        // diffs are stored.
        return dao.insertNew(revInfo, ancestor, getRepositoryInfo().isStoreDiffs());
    }

    /**
     * creates a directory and any missing parent directories, outermost first
     *
     * @param dir the directory to create
     * @throws DbException if there is an error writing to database
     */
    private void createParentDir(Path dir) throws DbException {
        // Recursion stops at the first directory that already exists; for /a/b/c where only /a
        // exists, /a/b is created and then /a/b/c.
        if (!dao.existsDir(dir)) {
            // The root has no parent, so it ends the recursion even when the root itself must be
            // created.
            if (!dir.isRoot()) {
                createParentDir(dir.getParent());
            }
            dao.createDir(dir);
        }
    }


    /**
     * The "head" branch and file type TYPE_DIR are defaults. addPathInfo, which processChangeList always
     * calls next, replaces the branch and sets the file type to TYPE_FILE.
     */
    private P4RevInfo createFileRevision(P4ChangeList changeList, P4ChangePath changePath) {
        P4RevInfo revision = new P4RevInfo(repositoryInfo.getName());
        revision.setP4ChangeSetId(changeList.getId());
        revision.setAuthor(changeList.getAuthor());
        revision.setDate(changeList.getDate());
        revision.setComment(changeList.getComment());
        // The server path is mapped to a local repository path using this changelist's number.
        revision.setPath(getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId()));
        revision.setBranch("head");
        revision.setTrunkLike(true);
        revision.setHunks(changePath.getHunks());
        revision.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revision.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        revision.setFileType(FileRevision.TYPE_DIR);
        // Every path in the changelist carries all of the changelist's job names.
        for (P4Fix fix : changeList.getFixes()) {
            revision.addFix(fix.getJobName());
        }
        return revision;
    }

    /**
     * Builds a P4RevInfo for each change path inside the repository, fills it from the path's diff
     * data, dispatches it by action, and then counts lines of the non-binary added files that the
     * action handlers queued in addedFiles. In import mode the path filter uses the repository's
     * start revision, because the synthetic changelist from createInitialImport is numbered one
     * below it.
     */
    private void processChangeList(P4ChangeList changeList, final boolean importMode) throws DbException, P4ClientException {
        Timer timer = new Timer("Processing changelist " + changeList.getId());
        getStatus().setMessage("Processing changelist " + changeList.getId());

        // process files
        Map<P4FileSpec, P4ChangePath> addedFiles = new HashMap<P4FileSpec, P4ChangePath>();
        for (P4ChangePath changePath : changeList.getChangePaths()) {
            // The value does not depend on the path, so every path in one changelist is tested
            // against the same number.
            long changeListId = importMode ? repositoryInfo.getStartRev() : changeList.getId();
            // Paths outside the repository are skipped entirely, so no revision or directory row
            // is created for them.
            if (!getRepositoryInfo().isPathInRepo(changePath.getPath(), changeListId)) {
                continue;
            }
            // The order matters: createFileRevision sets defaults, addPathInfo replaces branch and
            // file type, and only then does processAction read the branch and insert the row.
            P4RevInfo revInfo = createFileRevision(changeList, changePath);
            addPathInfo(revInfo, changePath);
            processAction(changeList, changePath, revInfo, addedFiles);
        }

        // extract line counts from any newly created files
        do {
            if (addedFiles.size() >= ADDEDFILE_BATCHSIZE) {
                Map<P4FileSpec, P4ChangePath> batch = new HashMap<P4FileSpec, P4ChangePath>();
                int count = 0;
                // Moving entries through the iterator drains addedFiles, so each pass shrinks it
                // by up to the batch size until the last remainder is handled by the else branch.
                for (Iterator<Map.Entry<P4FileSpec, P4ChangePath>> i = addedFiles.entrySet().iterator(); i.hasNext();) {
                    Map.Entry<P4FileSpec, P4ChangePath> entry = i.next();
                    batch.put(entry.getKey(), entry.getValue());
                    i.remove();
                    count++;
                    if (count >= ADDEDFILE_BATCHSIZE) {
                        break;
                    }
                }
                updateAddedFileLineCounts(changeList.getId(), batch);
            } else {
                updateAddedFileLineCounts(changeList.getId(), addedFiles);
                addedFiles.clear();
            }
        } while (!addedFiles.isEmpty());


        timer.end();
    }


    /**
     * Update line count (as if all lines were added) for files newly added in this change list.
     */
    private void updateAddedFileLineCounts(final long csid, final Map<P4FileSpec, P4ChangePath> addedFiles) throws P4ClientException {
        // Text files are first counted from one combined content stream, and unicode and utf16
        // files are counted one at a time. If any streamed file is missing from the stream's
        // reports or reported twice, every file in addedFiles is recounted one by one; otherwise
        // only the unicode and utf16 files are. For example, with eight text and two unicode
        // files, a clean stream leaves two individual fetches, while one missing text file causes
        // ten.
        if (addedFiles.isEmpty()) return;

        // Attempt to parse multiple files from a single content stream.
        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        // A file reported twice has already had its first count written, but it is dropped from
        // processedFiles below, which forces the full one-by-one pass.
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();

        // 'multi' files are those that can be processed in one multi file stream
        Map<P4FileSpec, P4ChangePath> multiStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();

        // 'non-stream' files are those which are fetched one by one.
        Map<P4FileSpec, P4ChangePath> nonStreamFiles = new HashMap<P4FileSpec, P4ChangePath>();

        // sort files by how they are to be streamed:
        for (Map.Entry<P4FileSpec,P4ChangePath> entry : addedFiles.entrySet()) {
            String fileType = entry.getValue().getFileType();
            // Only these two file types are fetched individually; every other type, including
            // binary ones if present, goes into the combined stream.
            if (fileType.equals("unicode") || fileType.equals("utf16")) {
                nonStreamFiles.put(entry.getKey(), entry.getValue());
            } else  {
                multiStreamFiles.put(entry.getKey(), entry.getValue());
            }
        }
        
        // stream multi files
        final P4MultiLineCountStream output = new P4MultiLineCountStream(
                multiStreamFiles, diffTextCache, csid, new P4MultiLineCountStream.CountVisitor() {
                    // The stream reports a count for each file it recognises in the combined
                    // output; the first report is written through updateLineCount and later ones
                    // only mark the file as duplicated.
                    public void visit(P4FileSpec file, int count) {
                        if (processedFiles.contains(file)) {
                            duplicateFiles.add(file);
                        } else {
                            processedFiles.add(file);
                            try {
                                updateLineCount(file, count, csid, addedFiles.get(file));
                            } catch (DbException e) {
                                // The file was already added to processedFiles, so a database
                                // failure here is logged and not retried later.
                                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to update line count for : " + file);
                            }
                        }
                    }
                });
        try {
            // The raw content is copied into the counting stream, which splits it per file and
            // calls the visitor above.
            client.streamMultipleContent(multiStreamFiles.keySet(), new P4Visitor.ProcessOutputVisitor() {
                public void visit(P4Process p4Process, InputStream is, String encoding) throws P4Visitor.VisitorException {
                    try {
                        IOHelper.copyStream(is, output);
                        IOHelper.close(is);
                    } catch (IOException e) {
                        throw new P4Visitor.VisitorException(e);
                    }
                }
            });
        } catch (P4ClientException e) {
            // A failed combined stream is only logged; the files it never reported stay in
            // multiStreamFiles, which selects the full one-by-one pass.
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Multiple streaming failed", e);
        } finally {
            // The counting stream is closed whether or not the stream call succeeded.
            IOHelper.close(output);
        }

        diffTextCache.finishFileRevision();

        // remove those processed files which have also been detected as duplicated.
        processedFiles.removeAll(duplicateFiles);

        //remove those succesfully stream-processed files from the main list. 
        multiStreamFiles.keySet().removeAll(processedFiles);


        // do the next stage: this requires separate calls for each file.
        Map<P4FileSpec,P4ChangePath> files;
        // Any leftover streamed file means redoing every added file, including those already
        // counted and the unicode ones, so their counts are written again.
        if (!multiStreamFiles.isEmpty()) {
            // stream failed: process all files.
            files = new HashMap<P4FileSpec,P4ChangePath>(addedFiles);
        } else {
            // process the simple files
            files = new HashMap<P4FileSpec,P4ChangePath>(nonStreamFiles);
        }

        if (!files.isEmpty()) {
            // count lines of each file individually
            for (final Map.Entry<P4FileSpec,P4ChangePath> entry : files.entrySet()) {
                final P4FileSpec file = entry.getKey();
                final P4ChangePath changePath = entry.getValue();
                try {
                    client.streamContent(file, null, new P4Visitor.ProcessOutputVisitor() {
                        public void visit(P4Process p4Process, InputStream is, String encoding) throws P4Visitor.VisitorException {
                            // Files default to byte counting; only type unicode switches to BOM
                            // handling, so utf16 files are counted in byte mode.
                            LineCountingInputStream.CharMode charMode = LineCountingInputStream.CharMode.BYTES;

                            // Set the appropriate charMode from the file type.
                            String fileType = changePath.getFileType();
                            if (fileType.equals("unicode")) {
                                charMode = LineCountingInputStream.CharMode.BOM;
                            }

                            // start a new input stream cache for this change path.
                            diffTextCache.startFileRevision(true, changePath);

                            // wrap the input stream for line counting with the selected char mode.
                            LineCountingInputStream lcis = new LineCountingInputStream(is, charMode, diffTextCache);
                            try {
                                lcis.readFully();
                                lcis.close();

                                // update the line count.
                                if (files.containsKey(file)) {
                                    updateLineCount(file, lcis.getLineCount(), csid, files.get(file));
                                }
                            } catch (Exception e) {
                                // Any failure while reading or recording the count becomes a
                                // VisitorException, which the per-file catch below logs before
                                // moving on.
                                throw new P4Visitor.VisitorException(e);
                            }

                            // make sure cleanup is finished before returning.
                            diffTextCache.finishFileRevision();
                        }
                    });
                } catch (P4Visitor.VisitorException e) {
                    // A failed file keeps the line count that processAdd gave it, and the
                    // remaining files are still counted.
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                } catch (P4ClientException e) {
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unable to get content for " + file, e);
                }
            }
        }
    }

    /**
     * Writes the count as a wholly added file: a 120-line file gets line count 120, 120 lines
     * added and 0 removed. The key is built from the local path and the changelist number as a
     * string, which indexContentFileByFile later parses back with Long.parseLong.
     */
    private void updateLineCount(P4FileSpec p4FileSpec, int lineCount, long csid, P4ChangePath p4ChangePath) throws DbException {
        Path repoPath = getRepositoryInfo().getLocalPath(p4FileSpec.getPath(), csid);
        RevInfoKey key = new RevInfoKey(repoPath, Long.toString(csid));
        dao.updateLineCount(key, lineCount, lineCount, 0);

        // update the tmp file pointer as well.
        dao.getCommonRevInfoDAO().updateTmpDiffAddedFile(key, p4ChangePath.getTmpDiffAddedFile());

        // Add a hunk if this is going to produce diffs.
        P4RepositoryInfo repInfo = (P4RepositoryInfo)getRepositoryInfo();
        // The addition hunk is added only when the repository stores diffs, as in
        // insertNewRevision.
        if (repInfo.isStoreDiffs()) {
            // We have no srclineCount info (its unknown) and we know that all lines were added 
            Hunk hunk = new Hunk(0,1,0,lineCount);
            dao.addHunk(key, hunk);
        }
    }

    /**
     * Makes one getJob call per distinct job name across all given changelists; two changelists
     * attached to the same job cause one call, and the map keeps that first result.
     */
    private Map<String, P4Job> getJobInfo(Long2ObjectMap<P4ChangeList> changeLists) throws P4ClientException {
        Map<String, P4Job> jobs = new HashMap<String, P4Job>();
        for (P4ChangeList changeList : changeLists.values()) {
            for (P4Fix p4Fix : changeList.getFixes()) {
                String jobName = p4Fix.getJobName();
                if (!jobs.containsKey(jobName)) {
                    jobs.put(jobName, client.getJob(jobName));
                }
            }
        }
        return jobs;
    }

    /**
     * Routes a revision by its action string; purge behaves as delete and import as integrate. A
     * null or unrecognised action is logged and produces no revision. A DbException is logged with
     * the path and changelist for context and then rethrown, while P4ClientException passes
     * through without logging.
     */
    private void processAction(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        if (changePath.getAction() == null) {
            Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No action on " + changePath + " in change list: " + changeList);
            return;
        }
        try {
            if (changePath.getAction().equals("add")) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else if (changePath.getAction().equals("edit")) {
                processEdit(changeList, changePath, revInfo, addedFiles);
            } else if (changePath.getAction().equals("delete")) {
                processDelete(changeList, changePath, revInfo);
            } else if (changePath.getAction().equals("branch")) {
                processBranch(changeList, changePath, revInfo, addedFiles);
            } else if (changePath.getAction().equals("import")) {
                processImport(changeList, changePath, revInfo, addedFiles);
            } else if (changePath.getAction().equals("integrate")) {
                processIntegrate(changeList, changePath, revInfo, addedFiles);
            } else if (changePath.getAction().equals("purge")) {
                processPurge(changeList, changePath, revInfo);
            } else {
                Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown action: " + changePath.getAction());
            }
        } catch (DbException e) {
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error processing path " + changePath + " in change list " + changeList);
            throw e;
        }
    }

    private void processPurge(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException {
        // purges are treated like deletes
        processDelete(changeList, changePath, revInfo);
    }

    /**
     * Returns the name of the first spec that has any mapping matching the path, or "head" when
     * none does. The specs sit in a HashMap, so when two specs match, which name wins depends on
     * map iteration order.
     */
    private String getChangePathBranch(P4ChangePath changePath) {
        for (Map.Entry<String, P4BranchSpec> entry : branchSpecs.entrySet()) {
            String name = entry.getKey();
            P4BranchSpec branchSpec = entry.getValue();
            for (P4BranchMapping mapping : branchSpec.getMappings()) {
                if (mapping.matches(changePath)) {
                    return name;
                }
            }
        }
        return "head";
    }

    /**
     * Returns mapping of branch spec names to p4 branch specs that are created from p4 itself
     *
     * @return the loaded branch specs whose mappings lie within the repository.
     */
    public Map getBranchSpecs() {
        return branchSpecs;
    }

    /**
     * Marks the revision as added and inserts it with no ancestor. Only non-binary files are
     * queued for line counting; until that count is written, the line count is the diff's added
     * minus removed lines, for example 50 for an add showing 50 added and 0 removed.
     */
    private void processAdd(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing add in " + changeList.getId() + " for " + changePath);
        revInfo.setAdded(true);
        if (!revInfo.isBinary()) {
            addedFiles.put(changePath.getFileSpec(), changePath);
        }
        // if we do no extract for 'added' files then line count must be capture itself.
        revInfo.setLineCount(revInfo.getLinesAdded() - revInfo.getLinesRemoved());
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        insertNewRevision(revInfo, null);
    }

    private void processImport(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        // treat exactly the same as integration
        processIntegrate(changeList, changePath, revInfo, addedFiles);
    }

    /**
     * Without a source file the branch is treated as an add; with a source outside the repository
     * it becomes an add for file revision 1 and an edit otherwise; only a branch from inside the
     * repository is recorded as a copy.
     */
    private void processBranch(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing branch in " + changeList.getId() + " for " + changePath);
        if (changePath.getSourceFileSpec() == null) {
            Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] No source path for branch to " + changePath + " in " + changeList.getId());
            processAdd(changeList, changePath, revInfo, addedFiles);
            return;
        }
        String sourcePath = changePath.getSourceFileSpec().getPath();
        if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
            if (changePath.getFileRev() == 1) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else {
                processEdit(changeList, changePath, revInfo, addedFiles);
            }
            return;
        }
        processCopy(changeList, changePath, revInfo, addedFiles);
    }

    /**
     * Records the target as derived from the source revision. A source not found in the cache
     * falls back to add or edit, depending on whether the target currently exists. A source
     * deleted in the same changelist makes this a move.
     */
    private void processCopy(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing copy in " + changeList.getId() + " for " + changePath);
        String sourcePath = changePath.getSourceFileSpec().getPath();
        // Looking up the source in this same changelist is what tells a move, where the source is
        // deleted here, from a copy.
        P4ChangePath sourceChangePath = changeList.getChangePath(sourcePath);
        Path sourceRepoPath = getRepositoryInfo().getLocalPath(sourcePath, changeList.getId());
        // The source is found by its local path and the file revision named in the source file
        // spec; -1 means that revision was never cached.
        int sourceRevId = dao.getRevIdByFileRev(sourceRepoPath, changePath.getSourceFileSpec().getFileRev());
        if (sourceRevId == -1) {
            // the source revision is not in the cache,
            // so we treat this as an edit or an add.
            Path destPath = getRepositoryInfo().getLocalPath(changePath.getPath(), changeList.getId());
            int latestRevId = dao.getLatestPathRevid(destPath);
            // With no cached source, a target that has no revisions or whose latest is deleted
            // counts as new; otherwise the change is applied as an edit.
            if (latestRevId == -1 || dao.isDeleted(latestRevId)) {
                processAdd(changeList, changePath, revInfo, addedFiles);
            } else {
                processEdit(changeList, changePath, revInfo, addedFiles);
            }
            return;

        }
        String sourceBranch = dao.getBranch(sourceRevId);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] copy branch is " + sourceBranch);
        // The source being deleted in this same change list makes this a move with ancestor type
        // MOVE. Otherwise it is a copy, with type COPY when the source revision's branch equals this
        // revision's branch and BRANCHPOINT when it differs.
        int ancestorType;
        if (sourceChangePath != null && sourceChangePath.getAction().equals("delete")) {
            revInfo.setMove(true);
            ancestorType = AncestorLink.MOVE;
        } else {
            revInfo.setCopy(true);
            // The revision's branch was set by addPathInfo before dispatch, so this compares the
            // target's mapped branch with the branch stored for the source.
            if (sourceBranch.equals(revInfo.getBranch())) {
                ancestorType = AncestorLink.COPY;
            } else {
                ancestorType = AncestorLink.BRANCHPOINT;
            }

        }
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] ancestorType is " + ancestorType);

        // For example, a 200-line source onto a live 150-line target gives line count 200 and 50
        // lines added; onto a missing or deleted target it gives 200 added, the added flag and an
        // addition hunk.
        int sourceLineCount = dao.getLineCount(sourceRevId);
        int currentLineCount;
        // look at the latest change of the target path to see if it currently exists

        long lastCsid = dao.getLatestPathChange(revInfo.getPath());
        // -1 means the target path has never had a revision, which is handled the same way as a
        // deleted latest revision.
        if (lastCsid != -1) {
            int lastRevid = dao.getRevId(revInfo.getPath(), lastCsid);
            if (dao.isDeleted(lastRevid)) {
                // path doesn't exist at moment
                revInfo.setAdded(true);
                currentLineCount = 0;
            } else {
                currentLineCount = dao.getLineCount(lastRevid);
            }
        } else {
            // the file doesn't exist at all, vs it did exist but is marked as deleted
            revInfo.setAdded(true);
            currentLineCount = 0;
        }
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] last change for path " + lastCsid);
        revInfo.setLineCount(sourceLineCount);
        revInfo.setLinesAdded(sourceLineCount - currentLineCount);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] src line count " + sourceLineCount);

        if (revInfo.isAdded()) {
            revInfo.createAdditionHunk();
        }

        // The ancestor link points at the source revision with the type chosen above.
        AncestorLink ancestor = new AncestorLink(sourceRevId, ancestorType);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserting new revision for " + changePath);
        int newRevid = insertNewRevision(revInfo, ancestor);
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] inserted new revision for " + changePath + ", rev id = " + newRevid);
    }

    /**
     * Looks up the file's previous revision by file revision number minus one, so deleting #4
     * looks for #3. The row is stored with line count 0 and the dead flag. When the previous
     * revision exists it becomes a DIRECT ancestor and all its lines count as removed with a
     * deletion hunk; otherwise the delete is stored without an ancestor.
     */
    private void processDelete(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo) throws DbException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing delete in " + changeList.getId() + " for " + changePath);
        int previousRevid = dao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);
        revInfo.setLineCount(0);
        revInfo.setDead(true);
        AncestorLink ancestor = null;
        if (previousRevid == -1) {
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing a delete with no previous revision at " + changeList.getId() + " for " + changePath);
            // the delete doesn't reference an ancestor
        } else {
            ancestor = new AncestorLink(previousRevid, AncestorLink.DIRECT);
            int oldLineCount = dao.getLineCount(previousRevid);
            revInfo.setLinesRemoved(oldLineCount);
            revInfo.createDeletedHunk();
        }
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        insertNewRevision(revInfo, ancestor);
    }

    /**
     * File revision 1 is treated as a copy when its source lies in the repository and otherwise as
     * an add. Later revisions follow the integration action: null, merge and edit become edits,
     * copy becomes a copy only from a source inside the repository, branch and delete go to their
     * handlers, and anything else is logged without inserting a revision.
     */
    private void processIntegrate(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing integrate in " + changeList.getId() + " for " + changePath);
        // first revision of the file: a copy if the source is in the repository, otherwise an add
        if (changePath.getFileRev() == 1) {
            P4FileSpec sourceFileSpec = changePath.getSourceFileSpec();
            if (sourceFileSpec != null && getRepositoryInfo().isPathInRepo(sourceFileSpec.getPath(), changeList.getId())) {
                processCopy(changeList, changePath, revInfo, addedFiles);
            } else {
                processAdd(changeList, changePath, revInfo, addedFiles);
            }
            return;
        }

        String integrationAction = changePath.getIntegrationAction();
        if (integrationAction == null || integrationAction.equals("merge")) {
            processEdit(changeList, changePath, revInfo, addedFiles);
        } else if (integrationAction.equals("copy")) {
            String sourcePath = changePath.getSourceFileSpec().getPath();
            if (!getRepositoryInfo().isPathInRepo(sourcePath, changeList.getId())) {
                processEdit(changeList, changePath, revInfo, addedFiles);
            } else {
                processCopy(changeList, changePath, revInfo, addedFiles);
            }
        } else if (integrationAction.equals("edit")) {
            processEdit(changeList, changePath, revInfo, addedFiles);
        } else if (integrationAction.equals("branch")) {
            processBranch(changeList, changePath, revInfo, addedFiles);
        } else if (integrationAction.equals("delete")) {
            processDelete(changeList, changePath, revInfo);
        } else {
            Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Unknown integration action: " + integrationAction);
        }
    }

    /**
     * A missing previous revision, or one that is deleted, turns the edit into an add, so a file
     * re-added after deletion gets no ancestor link. Otherwise the line count follows from the
     * previous one, for example 100 plus 10 added minus 4 removed gives 106.
     */
    private void processEdit(P4ChangeList changeList, P4ChangePath changePath, P4RevInfo revInfo, Map<P4FileSpec, P4ChangePath> addedFiles) throws DbException, P4ClientException {
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Processing edit in " + changeList.getId() + " for " + changePath);

        int previousRevid = dao.getRevIdByFileRev(revInfo.getPath(), revInfo.getFileRev() - 1);
        if (previousRevid == -1) {
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Edit for " + changePath + " with no preceding revision");
        }
        if (previousRevid == -1 || dao.isDeleted(previousRevid)) {
            processAdd(changeList, changePath, revInfo, addedFiles);
            return;
        }


        AncestorLink ancestor = new AncestorLink(previousRevid, AncestorLink.DIRECT);
        int oldLineCount = dao.getLineCount(previousRevid);
        revInfo.setLineCount(oldLineCount + revInfo.getLinesAdded() - revInfo.getLinesRemoved());
        revInfo.setTmpDiffAddedFile(changePath.getTmpDiffAddedFile());
        revInfo.setTmpDiffRemovedFile(changePath.getTmpDiffRemovedFile());
        insertNewRevision(revInfo, ancestor);
    }


    /**
     * Fills the diff and file data that createFileRevision left out, replaces the default branch
     * with the mapped one, and sets the type to file. The unicode flag is set only for file type
     * unicode, not for utf16.
     */
    private void addPathInfo(P4RevInfo revInfo, P4ChangePath changePath) {

        revInfo.setLinesAdded(changePath.getNumAdded());
        revInfo.setLinesRemoved(changePath.getNumRemoved());
        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Creating revision for " + changePath.getFileSpec() + "@" + revInfo.getP4ChangeSetId());
        revInfo.setUnicode(changePath.getFileType().equals("unicode"));
        revInfo.setBinary(changePath.isBinary());
        revInfo.setFileType(FileRevision.TYPE_FILE);
        revInfo.setFileRev(changePath.getFileRev());
        revInfo.setFileSize(changePath.getFileSize());
        revInfo.setP4FileType(changePath.getFileType());
        revInfo.setBranch(getChangePathBranch(changePath));
    }


    protected long getFirstRevision() throws RepositoryClientException {
        // Scanning always starts from changelist 1.
        return 1;
    }

    protected long getLatestRevision() throws RepositoryClientException, ConfigException {
        // The latest number comes straight from the server through the client.
        return client.getLatestRevision();
    }

    /**
     * Processes Perforce labels, removing, adding or updating those that have changed
     */
    protected boolean processTags() throws RepositoryClientException, DbException {
        // One-element arrays let the anonymous visitors update the changed flag and the label
        // count. A label is rewritten when it has no stored update time (-1) or its access time is
        // newer: its old tag rows are removed, each file in it is tagged at its revision, and the
        // label is re-read so the current access time is stored. With a stored time of 1000, a
        // label reporting 1000 is skipped.
        final boolean[] changed = new boolean[1];
        changed[0] = false;
        P4RepositoryInfo repoInfo = (P4RepositoryInfo) repositoryInfo;
        if (!repoInfo.isSkipLabels()) {
            getStatus().setMessage("Processing labels");
            try {
                final int[] count = new int[1];
                client.visitLabels(getRepositoryInfo().getIncludedPaths(), new P4Visitor.LabelVisitor() {
                    public void visit(P4Label label) {
                        count[0]++;
                        try {
                            String tag = label.getName();
                            // Labels whose names contain '#' are skipped with a warning and leave
                            // the changed flag unset.
                            if (tag.indexOf("#") != -1) {
                                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping label with # character: " + tag);
                                return;
                            }
                            long accessTime = dao.getTagUpdateTime(tag);
                            if (accessTime == -1 || label.getAccessTime() > accessTime) {
                                changed[0] = true;
                                dao.removeTag(tag);
                                client.visitLabelFiles(tag, new P4Visitor.FileVisitor() {
                                    public void visit(P4FileSpec fileSpec) {
                                        try {
                                            // Passing -1 maps the label file's server path to a
                                            // local path without a specific changelist.
                                            Path path = getRepositoryInfo().getLocalPath(fileSpec.getPath(), -1);
                                            int revid = dao.getRevIdByFileRev(path, fileSpec.getFileRev());
                                            dao.addTag(revid, tag);
                                        } catch (DbException e) {
                                            throw new P4Visitor.VisitorException(e);
                                        }
                                    }
                                });
                                // re-read the label to store its current access time
                                label = client.getLabel(label.getName());
                                dao.setTagUpdateTime(label.getName(), label.getAccessTime());
                            }
                        } catch (Exception e) {
                            throw new P4Visitor.VisitorException(e);
                        }
                    }
                });
                getStatus().setMessage("Processed " + count[0] + " labels");
            } catch (P4Visitor.VisitorException e) {
                // Failures from inside the visitors are unwrapped back to their client or database
                // type; any other cause is rethrown as a DbException.
                if (e.getCause() instanceof RepositoryClientException) {
                    throw (RepositoryClientException) e.getCause();
                } else if (e.getCause() instanceof DbException) {
                    throw (DbException) e.getCause();
                } else {
                    throw new DbException(e);
                }
            }
        }
        return changed[0];
    }

    protected void setCreateOnDemand(boolean createOnDemand) {
        this.createOnDemand = createOnDemand;
    }

    /**
     * Builds a synthetic changelist numbered one below startRevision that lists every file under
     * the base path at that changelist and inside the repository. It takes its client and date
     * from changelist startRevision, with the date set one lower. It then fetches the file and
     * diff information and processes it in import mode. For startRevision 500 the synthetic
     * changelist is 499. Client failures surface as DbException, and the import flag is reset in
     * the finally block.
     */
    protected void createInitialImport(RevListCache<P4ChangeList> revListCache, long startRevision) throws DbException {
        initialImportInProgress = true;
        getStatus().setMessage("Importing initial repository state");
        final P4RepositoryInfo repoInfo = (P4RepositoryInfo) getRepositoryInfo();
        final P4ChangeList changeList = new P4ChangeList(startRevision - 1);

        try {
            // now read changelist details and save some of the information for the fake cs
            P4ChangeList baseList = client.getChangeLists(startRevision, 1, startRevision, true, getDiffTextCache()).get(startRevision);

            // get all files in the base
            client.visitRevisionFiles(repoInfo.getBasePath(), changeList.getId(), new P4Visitor.FileVisitor() {
                public void visit(P4FileSpec fileSpec) throws P4Visitor.VisitorException {
                    P4ChangePath changePath = new P4ChangePath(fileSpec);
                    // The filter uses startRevision - 1, the same number the files were listed at.
                    if (repoInfo.isPathInRepo(changePath.getPath(), startRevision - 1)) {
                        changeList.addChangePath(changePath);                        
                    }
                }
            });
            changeList.setClient(baseList.getClient());
            changeList.setUser("no_author");
            changeList.setDate(baseList.getDate() - 1);
            changeList.addComment("Created by FishEye for initial repository import");
            // now all diffs
            Long2ObjectSortedMap<P4ChangeList> changeLists = new Long2ObjectAVLTreeMap<P4ChangeList>();
            changeLists.put(changeList.getId(), changeList);
            client.addChangeFileInfo(changeLists, true, getDiffTextCache());
            
            // Process the initial change list (a fake change list)
            processChangeList(changeList, true);

        } catch (P4ClientException e) {
            throw new DbException(e);
        } finally {
            initialImportInProgress = false;
        }

    }

    @Override
    protected void validateAccess() throws ConfigException {
        // nothing to check
    }

    @Override
    protected SortedIntSet getRevidsInChangeSetRange(long startRevision, long endRevision) throws DbException {
        return dao.getRevidsInChangeSetRange(startRevision, endRevision);
    }

    @Override
    protected SortedIntSet getPathRevids(SortedIntSet physicalPaths) throws DbException {
        // collect all revisions of the given paths
        SegmentedIntSet outdatedRevids = new SegmentedIntSet();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0;
             physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            dao.addPathRevIds(outdatedRevids, physicalPathId);
        }
        return outdatedRevids;
    }

    @Override
    protected SortedIntSet getPhysicalPaths(long startRevision, long endRevision) throws DbException {
        // Paths are found in two steps: the revision ids in the changeset range, then the paths
        // those revisions belong to.
        SortedIntSet revids = dao.getRevidsInChangeSetRange(startRevision, endRevision);
        return dao.getPaths(revids);
    }

    @Override
    protected String getCacheVersion() {
        return "3";
    }

    @Override
    protected void indexUpdatedContent(SortedIntSet physicalPaths) throws DbException, IOException {
        RepositoryCache cache = getCache();
        int pathIndex = 0;
        int count = physicalPaths.cardinality();
        final Object2LongMap<P4FileSpec> contentBlock = new Object2LongOpenHashMap<P4FileSpec>();
        int contentBlockSize = 0;
        Map<P4FileSpec, P4RevInfo> revInfoMap = new HashMap<P4FileSpec, P4RevInfo>();
        for (int physicalPathId = physicalPaths.nextSetBit(0); physicalPathId >= 0 && !getStatus().isStopRequested();
                physicalPathId = physicalPaths.nextSetBit(physicalPathId + 1)) {
            pathIndex++;
            Path path = dao.getPath(physicalPathId);
            // The path's latest changelist and its revision give the head revision, the only one
            // indexed per path.
            final long csid = dao.getLatestPathChange(path);
            int revid = dao.getRevId(path, csid);
            P4RevInfo revision = dao.load(revid);
            if (revision == null || revision.isBinary() || revision.isDead()) {
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                        "Not indexing contents of HEAD of " + path + " as file is binary or deleted");
                continue;
            }
            if (revision.getFileType() != FileRevision.TYPE_FILE) {
                Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                        "Not indexing contents of HEAD of " + path + " as this is not a file");
                continue;
            }
            // MAX_HEAD_BYTES is 5,242,880 bytes, and a file of exactly that size is skipped too.
            if (revision.getFileSize() >= CommonIndexer.MAX_HEAD_BYTES) {
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                        "Not indexing contents of HEAD of " + path + " because its size (" +
                        revision.getFileSize() + "B) is too large (limit is 5MB)");
                continue;
            }
            getStatus().setMessage("Indexing content: " + path + " (" + pathIndex + " of " + count + ")");
            // The server path is rebuilt at the head changelist, and the file spec is keyed by
            // that path and the head file revision.
            String serverPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
            P4FileSpec fileSpec = new P4FileSpec(serverPath, revision.getFileRev());
            contentBlock.put(fileSpec, revision.getFileSize());
            contentBlockSize += revision.getFileSize();
            revInfoMap.put(fileSpec, revision);
            // For example, if getMaxPrint() returned 100, the block would be sent when the
            // hundredth file is queued, unless the byte limit is reached first.
            if (contentBlock.size() >= client.getMaxPrint() || (contentBlockSize >= client.getMaxPrintBytes())) {
                indexContentBlock(contentBlock, revInfoMap);
                contentBlock.clear();
                contentBlockSize = 0;
                revInfoMap.clear();
                cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID, physicalPathId);
                cache.commit();
                clearSetUpto(physicalPaths, physicalPathId);
            }
        }
        // The final partial block is sent even after a stop request; only the completion
        // bookkeeping below is skipped.
        indexContentBlock(contentBlock, revInfoMap);
        if (getStatus().isStopRequested()) {
            return;
        }
        cache.setScanProperty(CommonProperties.CONTENT_LASTPATHID, -1L);
        cache.commit();
        clearSetUpto(physicalPaths, physicalPaths.length() + 1);
    }

    @Override
    protected ChangeSet getChangeSet(long id) throws DbException {
        return dao.loadChangeSet(id);
    }

    @Override
    protected int getBatchSize() {
        return BATCH_SIZE;
    }

    @Override
    protected CommonRevInfoDAO getCommonRevInfoDAO() {
        return dao.getCommonRevInfoDAO();
    }

    /**
     * Streams every file in the block through one client call and splits the output per file with
     * P4InputDemuxer, using the size map, then decodes each file with the cache's text encoding
     * and indexes it. Files the demuxer never delivered or delivered twice are then indexed one by
     * one through indexContentFileByFile. Per-file indexing errors are logged, and the file still
     * counts as processed.
     */
    private void indexContentBlock(final Object2LongMap<P4FileSpec> contentMap, final Map<P4FileSpec, P4RevInfo> revInfoMap) {

        final Set<P4FileSpec> processedFiles = new HashSet<P4FileSpec>();
        final Set<P4FileSpec> duplicateFiles = new HashSet<P4FileSpec>();
        
        try {
            client.streamMultipleContent(contentMap.keySet(), new P4Visitor.ProcessOutputVisitor() {
                public void visit(P4Process p4Process, InputStream is, String encoding) throws P4Visitor.VisitorException {
                    try {
                        P4InputDemuxer demuxer = new P4InputDemuxer(p4Process, is, contentMap, new P4InputDemuxer.Callback() {

                            public void processFile(P4FileSpec file, InputStream is) {

                                if (processedFiles.contains(file)) {
                                    duplicateFiles.add(file);
                                } else {
                                    try {
                                        processedFiles.add(file);
                                        P4RevInfo revInfo = revInfoMap.get(file);
                                        // The encoding is taken per revision from the cache, so
                                        // files in one block may be decoded differently.
                                        Charset encoding = getCache().getTextEncoding(revInfo.getRevInfoKey());
                                        Reader in = new BufferedReader(new InputStreamReader(is, encoding));
                                        Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing streamed content of " + revInfo.getRevInfoKey());
                                        getIndexer().indexContent(revInfo, in, encoding, false);
                                    } catch (Exception e) {
                                        Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing " + file, e);                                        
                                    }
                                }
                            }
                        });
                        demuxer.process();
                    } catch (P4ClientException e) {
                        throw new P4Visitor.VisitorException(e);
                    } catch (IOException e) {
                        throw new P4Visitor.VisitorException(e);
                    }
                }
            });
            
            // Remove any duplicates from the process files list.
            processedFiles.removeAll(duplicateFiles);
            // Remove any processed files from the original passed in revInfoMap and process the remainings one-by-one.
            // These are files that have not yet been indexed.
            revInfoMap.keySet().removeAll(processedFiles);
            if (!revInfoMap.isEmpty()) {
                indexContentFileByFile(revInfoMap);
            }  
        } catch (P4ClientException e) {
            // not a catastrophe - some files may just not have been indexed
            Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] " +
                    "Problem streaming content for indexing", e);
        }
    }

    /**
     * Exports each remaining revision to a temporary file in the repository temp directory at its
     * changeset id and indexes that file. The changelist number for the server path is parsed from
     * the revision key, which updateLineCount writes with Long.toString. Any Throwable is logged
     * so one file cannot end the loop, and the temporary file is deleted in the finally block.
     */
    private void indexContentFileByFile(Map<P4FileSpec, P4RevInfo> revInfoMap) {
          for (Map.Entry<P4FileSpec,P4RevInfo> entry : revInfoMap.entrySet()) {
            File contentFile = null;
            P4RevInfo revision = entry.getValue();
            try {
                contentFile = File.createTempFile("fisheye", null, getRepositoryInfo().getRepoTempDir());
                boolean exported = false;
                try  {
                    long csid = Long.parseLong(revision.getRevInfoKey().getRev());
                    String repoPath = getRepositoryInfo().getServerPath(revision.getPath(), csid);
                    exported = client.exportContent(repoPath, contentFile, revision.getP4ChangeSetId());
                } catch (RepositoryClientException e) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error exporting content for indexing", e);
                }
                // Three outcomes: the export reported failure, it reported success but left no
                // file, or the file exists and is indexed.
                if (!exported) {
                    Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Skipping " + revision.getPath() + " as content is not available");
                } else if (!contentFile.exists()) {
                    Logs.APP_LOG.error("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Not indexing contents of " + revision.getPath() + " because content was not exported");
                } else {
                    Charset encoding = getCache().getTextEncoding(revision.getRevInfoKey());
                    Logs.APP_LOG.debug("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Indexing content of " + revision.getRevInfoKey());
                    getIndexer().indexContent(revision, contentFile, encoding, false);
                }
            } catch (Throwable e) {
                Logs.APP_LOG.warn("[" + getRepositoryInfo().getRepositoryDescriptor() + "] Error indexing content for " + revision);
            } finally {
                IOHelper.deleteFile(contentFile);
            }

        }
    }
    public void requestStop() {
        // Stopping is delegated to the client created by start(), so this relies on start() having
        // run.
        client.cancel();
    }
}
