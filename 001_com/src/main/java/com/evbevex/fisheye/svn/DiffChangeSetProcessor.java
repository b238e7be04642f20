/*
 * Turns Subversion log messages into per-path revision records stored through the SvnRevInfoDAO.
 * createChangeSet takes one message and builds an SvnMessageContext. It may first record the root
 * directory, then sends each change path by its action letter (A, D, M, R) to the addition,
 * deletion, modification, replacement or copy handlers, and finally stores the revision
 * properties. createInitialImport instead walks the repository as it stood before the first
 * changeset and records each path outside tags that has no record yet as an addition. Almost every
 * record goes through insertNewRevision, which drops duplicates, checks or creates parent
 * directories and relinks tag ancestors. setDAO must be called before any processing.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DiffTextCache;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.svn.diff.ChangeInfo;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.util.ChangePathUtil;
import com.evbevex.fisheye.svn.util.SvnURLDecoder;
import com.evbevex.fisheye.util.DuplicatingOutputStream;
import com.evbevex.fisheye.util.LineCountingInputStream;
import com.evbevex.fisheye.util.LineCountingOutputStream;
import com.evbevex.fisheye.util.Timer;

import it.unimi.dsi.fastutil.longs.Long2ObjectSortedMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tigris.subversion.javahl.ChangePath;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.NodeKind;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;

public class DiffChangeSetProcessor {

    private final SvnRepositoryInfo repositoryInfo;
    private final SvnCache cache;
    private final RepositoryStatus statusReporter;
    /**
     * Client borrowed from the cache. It is non-null only between allocateClient and returnClient,
     * and requestStop may cancel it from another thread while it is set.
     */
    private SvnThrottledClient client;
    /**
     * Store for all path revisions. It is supplied by setDAO and every processing method
     * dereferences it.
     */
    private SvnRevInfoDAO dao;
    /**
     * When true, missing parent directories and paths that are modified or deleted with no prior
     * record are filled in from the repository instead of being logged and skipped.
     */
    private boolean createAsRequired;
    /**
     * True only while createInitialImport runs. It suppresses the fill-in and parent creation that
     * createAsRequired would otherwise trigger.
     */
    private boolean initialImportInProgress = false;
    /**
     * Receives file content streamed during the initial import and supplies the temp files used
     * for line counting and diff text.
     */
    private DiffTextCache diffTextCache;

    public DiffChangeSetProcessor(SvnRepositoryInfo repInfo, SvnCache svnCache, RepositoryStatus status, DiffTextCache diffTextCache) {
        repositoryInfo = repInfo;
        cache = svnCache;
        statusReporter = status;
        this.diffTextCache = diffTextCache;
    }

    public void setDAO(SvnRevInfoDAO dao) {
        this.dao = dao;
    }

    public void setCreateAsRequired(boolean createAsRequired) {
        this.createAsRequired = createAsRequired;
    }

    /**
     * Records the replaced path as an addition first. Action R makes any existing record its
     * DIRECT ancestor. Everything recorded below the path is then marked dead. The destination is
     * put in skipPaths so the deletion pass neither kills the entry just added nor falls back to
     * createPathForDeletion for it.
     */
    private void processReplacement(SvnMessageContext context, Path destPhysicalPath) throws DbException {
        processAddition(context, destPhysicalPath, 'R');
        HashSet<Path> skipPaths = new HashSet<Path>();
        skipPaths.add(destPhysicalPath);
        processDeletion(context, destPhysicalPath, true, skipPaths);
    }

    /**
     * Marks as dead every path recorded under physicalPath, using the last revision before this
     * changeset. Nothing is done when the context reports a copy containing the path, because the
     * copy handler records it. subPathsOnly leaves the path itself alone, and skipPaths lists
     * paths already written in this changeset.
     */
    private void processDeletion(final SvnMessageContext context, final Path physicalPath, final boolean subPathsOnly, final Set<Path> skipPaths) throws DbException {
        if (context.getContainingCopy(physicalPath) != null) {
            return;
        }
        // One-element array so the anonymous visitor can count the entries it marks dead. A count
        // of zero triggers the repository fallback after the visit.
        final int[] size = new int[1];
        // Uses revision - 1, so the visit sees the tree as recorded before this changeset. Each
        // callback gets the subpath id and the changeset of its last change.
        dao.visitDirectoryTree(physicalPath, context.getRevision() - 1, new CommonRevInfoDAO.DirectoryTreeVisitor() {
            public void visit(long subPathId, long subPathLastChangeSetId) throws DbException {
                Path subPath = dao.getPath(subPathId);
                if(skipPaths != null && skipPaths.contains(subPath)) {
                    return;
                }
                if (subPathsOnly && subPath.equals(physicalPath)) {
                    return;
                }
                // check if we have already applied this deletion to a more specific path
                if(!context.isCurrentMostSpecific(subPath)) {
                    return;
                }
                // Counts only entries that actually get a dead record, not those skipped above.
                size[0]++;
                SvnRevInfo revision = createFileRevision(context, subPath);
                revision.setDead(true);
                // getRevId yields -1 when no record exists at the subpath's last changeset. In
                // that case no ancestor link is made unless the tag lookup below supplies one.
                int ancestorRevId = dao.getRevId(subPath, subPathLastChangeSetId);

                String pathContainer = repositoryInfo.getPathMatcher().getContainerId(subPath);
                AncestorLink ancestor = null;
                // Tag paths are handled differently. A missing ancestor is not an error for them,
                // and the revision recorded for the tag's logical path is used instead.
                boolean isTagPath = pathContainer.startsWith("tag:");
                if (ancestorRevId != -1) {
                    ancestor = new AncestorLink(ancestorRevId, AncestorLink.DIRECT);
                    revision.setFileType(dao.getFileType(ancestorRevId));
                    // A deletion removes every line: line count 0, nothing added, and the
                    // ancestor's count as removed. For example an ancestor with 120 lines gives 0,
                    // 0, 120.
                    setRevisionLineInfo(revision, 0, 0, dao.getLineCount(ancestorRevId), null, null);
                }
                else if (!isTagPath) {
                    Logs.APP_LOG.error("Unable to find ancestor of " + subPath + "@" + subPathLastChangeSetId + " for delete operation");
                }

                if (isTagPath) {
                    Path logicalPath = repositoryInfo.getPathMatcher().getLogicalPath(subPath);
                    String tag = repositoryInfo.getPathMatcher().getTag(subPath);
                    // Looks up the revision recorded for this logical path under the tag, up to
                    // this changeset. It is used only when the direct lookup returned -1.
                    int taggedRevid = dao.getTaggedPathRevid(logicalPath, tag, context.getRevision());
                    if (ancestorRevId == -1 && taggedRevid != -1) {
                        revision.setFileType(dao.getFileType(taggedRevid));
                        setRevisionLineInfo(revision, 0, 0, dao.getLineCount(taggedRevid), null, null);
                        ancestorRevId = taggedRevid;
                        ancestor = new AncestorLink(ancestorRevId, AncestorLink.DIRECT);
                    }
                    revision.createDeletedHunk();
                    insertNewRevision(context, revision, ancestor);
                }
                else {
                    revision.createDeletedHunk();
                    insertNewRevision(context, revision, ancestor);
                }
            }
        });
        // if there was an attempt to create these as required, but there are no
        // children, we should create the parent directory as deleted.
        if (createAsRequired && !initialImportInProgress && size[0] == 0 && (skipPaths == null || !skipPaths.contains(physicalPath))) {
            // The database held nothing under the path, so the previous state is read from the
            // repository instead.
            createPathForDeletion(context, physicalPath);
        }
    }

    /**
     * Reads the repository at the revision before this changeset. If the path did not exist there,
     * nothing is recorded. For a directory (file type TYPE_DIR), every entry below it is inserted as dead
     * before the directory itself. The client is returned in every case.
     */
    private void createPathForDeletion(SvnMessageContext context, Path physicalPath) throws DbException {
        // Must come before any use of client. The finally block returns it to the cache even when
        // an exception escapes or the method returns early.
        allocateClient();
        long previous = context.getRevision() - 1;
        Revision prevRev = new Revision.Number(previous);
        try {
            String url = repositoryInfo.getPathURL(physicalPath, previous);
            // A null result also goes through the finally block, so the client is returned before
            // the method exits.
            Info2 info = context.getMessageInfo().getInfo(client, physicalPath, previous);
            if (info == null) {
                return;
            }
            int fileType = FileRevision.TYPE_FILE;
            if (info.getKind() == NodeKind.dir) {
                fileType = FileRevision.TYPE_DIR;
                // Recursive listing of the subtree at the previous revision. Entry paths are
                // relative and are joined onto physicalPath.
                DirEntry[] subTree = client.list(url, prevRev, prevRev, true);
                for (DirEntry dirEntry : subTree) {
                    Path subPath = new Path(physicalPath, dirEntry.getPath());
                    SvnRevInfo subRev = createFileRevision(context, subPath);
                    subRev.setFileType(dirEntry.getNodeKind() == NodeKind.dir ? FileRevision.TYPE_DIR : FileRevision.TYPE_FILE);
                    subRev.setDead(true);
                    subRev.createDeletedHunk();
                    // Inserted without an ancestor link because the database had no record below
                    // this path.
                    insertNewRevision(context, subRev, null);
                }
            }
            SvnRevInfo revision = createFileRevision(context, physicalPath);
            revision.setFileType(fileType);
            revision.setDead(true);
            revision.createDeletedHunk();
            insertNewRevision(context, revision, null);
        }
        catch (RepositoryClientException e) {
            // Repository failures are rethrown as DbException, so callers of the change handlers
            // see a single checked exception type.
            throw new DbException(e);
        }
        finally {
            returnClient();
        }
    }

    /**
     * Synchronized with requestStop and returnClient, so a cancel always sees either no client or
     * the one currently in use.
     */
    private synchronized void allocateClient() throws DbException {
        client = cache.allocateClient();
    }

    /**
     * The field is cleared after the client goes back, so requestStop cannot cancel a client that
     * is back in the cache.
     */
    private synchronized void returnClient() {
        cache.returnClient(client);
        client = null;
    }

    /**
     * Derives branch, trunk flag and logical path from the prefix of the container id that the
     * path matcher reports. A trunk: prefix gives trunk-like with the matcher's trunk name. A
     * branch: prefix gives non-trunk with the branch name. A tag: prefix gives an empty branch,
     * which insertNewRevision later replaces. Anything else is trunk-like with branch root:.
     */
    private void setPathInfo(SvnRevInfo revision) {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();

        String containerId = pathMatcher.getContainerId(revision.getPath());
        boolean isTrunkLike;
        String branchName;
        if (containerId.startsWith("trunk:")) {
            isTrunkLike = true;
            branchName = pathMatcher.getTrunk(revision.getPath());
        }
        else
        if (containerId.startsWith("branch:")) {
            isTrunkLike = false;
            branchName = pathMatcher.getBranch(revision.getPath());
        }
        else
        if (containerId.startsWith("tag:")) {
            isTrunkLike = false;
            branchName = "";
        }
        else {
            isTrunkLike = true;
            branchName = "root:";
        }

        revision.setBranch(branchName);
        revision.setTrunkLike(isTrunkLike);
        revision.setLogicalPath(pathMatcher.getLogicalPath(revision.getPath()));
    }

    /**
     * Processes the change paths of one message in iterator order. A DbException from any path is
     * logged and rethrown, so later paths of the message are not processed and the revision
     * properties are not stored.
     */
    public void createChangeSet(LogMessage message, MessageInfo messageInfo) throws DbException {
        Timer timer = new Timer("Creating Changeset " + message.getRevisionNumber());
        SvnMessageContext context = new SvnMessageContext(repositoryInfo, message, messageInfo);
        Path rootPath = new Path("/");
        // The root directory is created only when the database has no change for / and no change
        // path in this message covers it.
        boolean createRoot = (dao.getLatestPathChange(rootPath) == -1) && (context.getMostSpecificChange(rootPath) == null);
        if (createRoot) {
            createRootDir(context);
        }
        // A message with no change paths still gets its revision properties stored below.
        if (context.hasChangePaths()) {
            long rev = context.getRevision();
            statusReporter.setMessage("Creating changeset " + rev);
            Logs.APP_LOG.info("Creating changeset " + rev);
            Iterator i = context.getPathIterator();
            while (i.hasNext()) {
                ChangePath changePath = (ChangePath) i.next();
                Path physicalPath = messageInfo.getLocalPath(changePath);
                // Paths outside the repository are skipped. The exception is a copy whose server
                // path passes isAncestor against the repository base for this revision, which is
                // still processed.
                if (!repositoryInfo.isPathInRepo(physicalPath)) {
                    boolean skipPath = true;
                    if (changePath.getCopySrcPath() != null) {
                        Path basePath = new Path(repositoryInfo.getRepositoryBase(rev));
                        Path cpPath = new Path(changePath.getPath());
                        if (cpPath.isAncestor(basePath)) {
                            skipPath = false;
                        }
                    }
                    if (skipPath) {
                        continue;
                    }
                }
                if (physicalPath.isAbove()) {
                    physicalPath = new Path();
                }
                Logs.APP_LOG.debug("Processing change path" + changePath.getPath() + "@" + rev);
                char action = changePath.getAction();
                Path sourcePhysicalPath = repositoryInfo.getLocalPath(changePath.getCopySrcPath(), changePath.getCopySrcRevision());
                // When the copy source is not in the repository, its tree cannot be read from the
                // database. processAdditionalEntry then records the copy as fresh additions.
                boolean sourceAvailableInRepo = repositoryInfo.isPathInRepo(sourcePhysicalPath, changePath.getCopySrcRevision());
                try {
                    switch (action) {
                        case 'A':
                            if (context.isCurrentPathCopy()) {
                                if (!sourceAvailableInRepo) {
                                    processAdditionalEntry(physicalPath, context);
                                }
                                else {
                                    processCopyAdd(context, sourcePhysicalPath, changePath.getCopySrcRevision(), physicalPath, action);
                                }
                            }
                            else {
                                // A plain add with no copy source.
                                processAddition(context, physicalPath, action);
                            }
                            break;

                        case 'D':
                            processDeletion(context, physicalPath, false, null);
                            break;

                        case 'M':
                            processModification(context, physicalPath);
                            break;

                        // A replace by copy first records the copied entries, then marks
                        // everything else under the path dead. The returned set keeps the deletion
                        // pass away from what was just copied.
                        case 'R':
                            if (context.isCurrentPathCopy()) {
                                if (sourceAvailableInRepo) {
                                    Set<Path> copiedPaths =
                                            processCopyAdd(context, sourcePhysicalPath, changePath.getCopySrcRevision(), physicalPath, action);
                                    processDeletion(context, physicalPath, true, copiedPaths);
                                }
                                else {
                                    processAdditionalEntry(physicalPath, context);
                                }
                            }
                            else {
                                // A replace without a copy source records the addition and kills
                                // the old subtree in one call.
                                processReplacement(context, physicalPath);
                            }
                            break;

                        default:
                            // Unknown action letters are only logged, and processing continues
                            // with the next path.
                            Logs.APP_LOG.error("Unknown SVN action on change - " + action + " on path " + changePath.getPath() + ", revision = " + rev);
                    }
                }
                catch (DbException e) {
                    e.printStackTrace();
                    Logs.APP_LOG.error("Unable to process change path \"" + changePath.getPath() + "\" in revision " + context.getRevision(), e);
                    throw e;
                }
            }
        }
        // Runs only after every change path succeeded, because any DbException above leaves the
        // method first.
        storeRevProps(context);
        timer.end();
    }

    private void storeRevProps(SvnMessageContext context) throws DbException {
        dao.storeRevProps(context.getRevision(), context.getRevProps());
    }

    /**
     * Records the repository state at startRevision - 1 as additions, so later changesets find
     * ancestors for the paths they touch. revisions must not be empty: its first message builds
     * the shared context. Each record's own revision number and, where available, that revision's
     * date replace the context values.
     */
    public void createInitialImport(final Long2ObjectSortedMap<LogMessage> revisions, long startRevision) throws DbException {
        statusReporter.setMessage("Importing initial repository state");
        LogMessage importMessage = revisions.get(revisions.firstKey());
        // No message info is passed, because the import reads file content directly and never
        // needs diffs.
        final SvnMessageContext startContext = new SvnMessageContext(repositoryInfo, importMessage, null);
        RepositoryWalker.Visitor visitor = new RepositoryWalker.Visitor() {

            // Returns null for paths outside the repository or inside a tag, and callers insert
            // nothing for null. The walked revision replaces the context's revision number. The
            // date comes from that revision's log message when revisions contains it, otherwise
            // the context date stays.
            private SvnRevInfo createRev(Path physicalPath, long revision, int nodeKind, PropertyData[] properties) {
                SvnRevInfo rev = null;
                if (repositoryInfo.isPathInRepo(physicalPath)) {
                    String containerType = repositoryInfo.getPathMatcher().getContainerId(physicalPath);
                    if (!containerType.startsWith("tag:")) {
                        statusReporter.setMessage("Importing " + physicalPath);
                        rev = createFileRevision(startContext, physicalPath);
                        rev.setFileType(nodeKind == NodeKind.dir ? FileRevision.TYPE_DIR : FileRevision.TYPE_FILE);
                        rev.setAdded(true);
                        rev.setSVNRevision(revision);
                        rev.setComment("Created by FishEye for initial repository import");
                        rev.setAuthor("no_author");

                        LogMessage specificMessage = revisions.get(rev.getSvnRevision());
                        if (specificMessage != null) {
                            rev.setDate(specificMessage.getDate().getTime());
                        }
                        setPathInfo(rev);
                        rev.setProperties(properties);
                    }
                }
                return rev;
            }

            // Returns false when a stop is requested, for paths outside the repository, paths
            // already recorded and tag paths. Otherwise it returns true, even when createRev
            // yields nothing.
            public boolean visitRemoteEntry(SvnThrottledClient client, Path localPath, long revision, Info2 info) throws RepositoryClientException, IOException, DbException {
                if (statusReporter.isStopRequested()) {
                    return false;
                }
                if (!repositoryInfo.isPathInRepo(localPath)) {
                    return false;
                }
                // Paths with any recorded change are left untouched, so a repeated import does not
                // insert them again.
                long latestCsid = dao.getLatestPathChange(localPath);
                if (latestCsid != -1) {
                    return false;
                }
                String tag = repositoryInfo.getPathMatcher().getTag(localPath);
                if (tag != null) {
                    // tagged paths are not imported here
                    return false;
                }
                String pathURL = repositoryInfo.getPathURL(localPath, revision);
                Revision.Number rev = new Revision.Number(revision);
                // Properties are read at the walked revision from the repository URL, not from a
                // working copy.
                PropertyData[] properties = client.properties(pathURL, rev, rev);
                SvnRevInfo revInfo = createRev(localPath, revision, info.getKind(), properties);
                if (revInfo != null) {
                    if (revInfo.getFileType() == FileRevision.TYPE_FILE) {
                        // Duplicates one stream into a line counter and the diff text cache, so
                        // the content is fetched only once.
                        DuplicatingOutputStream dos = new DuplicatingOutputStream();
                        LineCountingOutputStream lcos = new LineCountingOutputStream();
                        dos.addClient(lcos);
                        dos.addClient(diffTextCache);
                        try {
                            try {
                                // startFileRevision and finishFileRevision bracket the stream. A
                                // repository failure is only logged, and the revision is still
                                // inserted with whatever line count was reached.
                                diffTextCache.startFileRevision(true, revInfo);
                                client.streamFileContent(pathURL, rev, dos);
                                diffTextCache.finishFileRevision();
                            }
                            catch (RepositoryClientException e) {
                                Logs.APP_LOG.warn("Unable to get initial content for " + localPath, e);
                            }
                            // Counted as a pure addition, with line count and lines added equal
                            // and none removed. For example a 40-line file gives 40, 40, 0. The
                            // temp files are the ones already held by revInfo.
                            setRevisionLineInfo(revInfo, lcos.getLineCount(), lcos.getLineCount(), 0, revInfo.getTmpDiffAddedFile(), revInfo.getTmpDiffRemovedFile());
                        }
                        catch (IOException e) {
                            Logs.APP_LOG.warn("Unable to get initial content for " + localPath, e);
                        }
                        finally {
                            IOHelper.close(dos);
                        }
                    }
                    // Directories also get an addition hunk, and every entry is inserted without
                    // an ancestor.
                    revInfo.createAdditionHunk();
                    insertNewRevision(startContext, revInfo, null);
                }
                return true;
            }

            // Same as the remote visitor, but it reads from a working copy. It does not check the
            // database or the tag name itself, and relies on createRev to filter tag and outside
            // paths.
            public boolean visitWorkingCopyEntry(SvnThrottledClient client, File wcFile, Info fileInfo, long revision) throws RepositoryClientException, IOException, DbException {
                if (statusReporter.isStopRequested()) {
                    return false;
                }
                Path localPath;
                try {
                    // The repository root URL is cut off and the rest is URL-decoded. For example
                    // the root URL followed by /trunk/a%20b.txt gives /trunk/a b.txt, which is
                    // then mapped to a local path.
                    String serverPath = fileInfo.getUrl().substring(fileInfo.getRepository().length());
                    serverPath = SvnURLDecoder.decode(serverPath, "UTF-8");
                    localPath = repositoryInfo.getLocalPath(serverPath, revision);
                }
                catch (UnsupportedEncodingException e) {
                    throw new DbException(e);
                }
                PropertyData[] properties = client.properties(wcFile.getAbsolutePath());
                SvnRevInfo svnRevInfo = createRev(localPath, revision, fileInfo.getNodeKind(), properties);
                if (svnRevInfo != null) {
                    if (fileInfo.getNodeKind() == NodeKind.file) {
                        FileInputStream fis = null;
                        LineCountingInputStream lcis = null;
                        try {
                            // The working copy file itself serves as the added-content file, so no
                            // temp copy is made.
                            svnRevInfo.setTmpDiffAddedFile(wcFile);
                            fis = new FileInputStream(wcFile);
                            lcis = new LineCountingInputStream(fis);
                            // Reads the whole file only to count its lines.
                            lcis.readFully();
                            setRevisionLineInfo(svnRevInfo, lcis.getLineCount(), lcis.getLineCount(), 0, wcFile, null);
                        }
                        catch (IOException e) {
                            Logs.APP_LOG.warn("Unable to get content info for working copy file: " + wcFile.getAbsolutePath(), e);
                        }
                        finally {
                            IOHelper.close(fis);
                            IOHelper.close(lcis);
                        }
                    }
                    svnRevInfo.createAdditionHunk();
                    insertNewRevision(startContext, svnRevInfo, null);
                }
                return true;
            }
        };


        // The client is allocated before the flag is set. The finally block returns the client and
        // clears initialImportInProgress, so a failed import does not leave fill-in switched off.
        allocateClient();
        initialImportInProgress = true;
        try {
            // startRevision - 1 is the state just before the first changeset that createChangeSet
            // will process.
            RepositoryWalker walker = new RepositoryWalker(repositoryInfo, client, startRevision - 1);
            walker.setSkipTags(true);
            walker.walkDir(new Path("/"), visitor);
        }
        catch (RepositoryClientException e) {
            throw new DbException(e);
        }
        catch (IOException e) {
            throw new DbException(e);
        } finally {
            returnClient();
            initialImportInProgress = false;
        }
    }

    /**
     * Records / as an added directory with no ancestor, but only if the database has no change for
     * it yet.
     */
    private void createRootDir(SvnMessageContext context) throws DbException {
        Logs.APP_LOG.debug("Creating repository root");
        int revid = (int) dao.getLatestPathChange(new Path("/"));
        if (revid == -1) {
            SvnRevInfo rootRev = createFileRevision(context, new Path("/"));
            rootRev.setFileType(FileRevision.TYPE_DIR);
            rootRev.setAdded(true);
            insertNewRevision(context, rootRev, null);
        }
    }

    /**
     * Copies the tree recorded under sourcePath at sourceChangeSetId to destPath, mapping each
     * subpath by its relative path. For example source /trunk, subpath /trunk/src/A.java and dest
     * /branches/b1 give /branches/b1/src/A.java. Destinations in a tag at the same logical path
     * get the tag applied. The rest are copied, and their destinations are returned so a replace
     * can exclude them from deletion.
     */
    private Set<Path> processCopyAdd(
        final SvnMessageContext context,
        final Path sourcePath,
        final long sourceChangeSetId,
        final Path destPath,
        final char action
    ) throws DbException {
        final Set<Path> copiedPaths = new HashSet<Path>();
        final SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        dao.visitDirectoryTree(sourcePath, sourceChangeSetId, new CommonRevInfoDAO.DirectoryTreeVisitor() {
            public void visit(long subPathId, long subPathChangeSetId) throws DbException {
                Path sourceSubPath = dao.getPath(subPathId);
                Path relativePath = sourceSubPath.getRelativePath(sourcePath);
                Path destSubPath = new Path(destPath, relativePath.toString());
                // A more specific change in this message normally takes over the destination. The
                // copy is still recorded when all such changes are modifications.
                if (!context.isCurrentMostSpecific(destSubPath)) {
                    // a more specific change covers this tag path, so skip it silently
                    if (repositoryInfo.getPathMatcher().isTag(destSubPath)) {
                        return;
                    }
                    List<ChangePath> moreSpecificPaths = context.getMoreSpecificChange(destSubPath, destPath);
                    boolean allMods = true;
                    for (ChangePath moreSpecificPath : moreSpecificPaths) {
                        if (moreSpecificPath.getAction() != 'M') {
                            allMods = false;
                        	break;
                        }
                    }
                    if (!allMods) {
                        return;
                    }
                }

                String tag = pathMatcher.getTag(destSubPath);
                boolean applyTag = false;
                if (tag != null) {
                    // copying into a tag - only apply the tag if it's
                    // in the same logical place in the repository
                    Path srcLogicalPath = pathMatcher.getLogicalPath(sourceSubPath);
                    Path destLogicalPath = pathMatcher.getLogicalPath(destSubPath);
                    // The same logical path means the tag holds the source's own file. The tag is
                    // attached to the source instead of recording an unrelated copy.
                    if (destLogicalPath.equals(srcLogicalPath)) {
                        applyTag = true;
                    }
                }
                if (applyTag) {
                    applyTag(context, sourceSubPath, subPathChangeSetId, destSubPath, action);
                }
                else {
                    // Added to the set even if processCopyPath then finds no source record and
                    // writes nothing.
                    copiedPaths.add(destSubPath);
                    processCopyPath(context, sourceSubPath, subPathChangeSetId, destSubPath, action);
                }
            }
        });
        return copiedPaths;
    }

    /**
     * Tags the source revision. The tag root gets its own directory entry through updateTagRoot.
     * Other destination paths get a copy record only if they already have a record. In every case
     * the tag revision is stored and the tag is added to the source revid.
     */
    private void applyTag(SvnMessageContext context, Path sourcePath, long sourceChangeSetId, Path destPath, char action) throws DbException {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        Path tagRoot = pathMatcher.getTagRoot(destPath);
        String tag = pathMatcher.getTag(destPath);
        if (destPath.equals(tagRoot)) {
            updateTagRoot(context, tagRoot, tag);
        }
        else {
            // Paths in the tag with no record get no entry of their own. The tag stays a label on
            // the source revision.
            long pathCSID = dao.getLatestPathChange(destPath);
            if (pathCSID != -1) {
                processCopyPath(context, sourcePath, sourceChangeSetId, destPath, action);
            }
        }
        dao.storeTagRevision(tag, destPath, context.getRevision(), sourcePath, sourceChangeSetId);
        int taggedRevId = dao.getRevId(sourcePath, sourceChangeSetId);
        dao.addTag(taggedRevId, tag);
    }

    /**
     * Writes at most one directory entry per changeset for the tag root. It links DIRECT to the
     * previous entry unless that entry is deleted, in which case it is marked added. It calls
     * dao.insertNew directly, so insertNewRevision's duplicate and parent checks do not apply.
     */
    private void updateTagRoot(SvnMessageContext context, Path tagRoot, String tag) throws DbException {
        long latestCSID = dao.getLatestPathChange(tagRoot);
        if (latestCSID == context.getRevision()) {
            // the tag root has already been recorded in this revision
            return;
        }
        SvnRevInfo tagRootEntry = createFileRevision(context, tagRoot);
        tagRootEntry.setFileType(FileRevision.TYPE_DIR);
        AncestorLink tagRootAncestor = null;
        if (latestCSID != -1) {
            int tagRootRevid = dao.getRevId(tagRoot, latestCSID);
            if (!dao.isDeleted(tagRootRevid)) {
                tagRootAncestor = new AncestorLink(tagRootRevid, AncestorLink.DIRECT);
            }
        }
        if (tagRootAncestor == null) {
            tagRootEntry.setAdded(true);
        }
        int rootRevId = dao.insertNew(tagRootEntry, tagRootAncestor, repositoryInfo.isStoreDiffs());
        dao.addTag(rootRevId, tag);
    }

    /**
     * Records destPath as a copy of the source revision. The branch comes from getBranch, with the
     * trunk name for trunk containers, and decides the link type. Line counts and properties come
     * from the change info when the message has a diff for the destination, otherwise from the
     * source revision.
     */
    private void processCopyPath(SvnMessageContext context, Path sourcePath, long sourceChangeSetId, Path destPath, char action) throws DbException {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String branch = pathMatcher.getBranch(destPath);
        boolean toTrunk = false;
        if (branch == null && pathMatcher.getContainerId(destPath).startsWith("trunk:")) {
            branch = pathMatcher.getTrunk(destPath);
            toTrunk = true;
        }
        int sourceRevId = dao.getRevId(sourcePath, sourceChangeSetId);
        Path srcLogicalPath = pathMatcher.getLogicalPath(sourcePath);
        Path destLogicalPath = pathMatcher.getLogicalPath(destPath);

        // Without a source record the copy cannot be linked, so nothing is written for this
        // destination.
        if (sourceRevId == -1) {
            Logs.APP_LOG.error("Unable to get revid for source revision + " + sourcePath + "@" + sourceChangeSetId);
            Logs.APP_LOG.error("Not creating item at " + destPath + "@" + context.getRevision());
            return;
        }
        SvnRevInfo revision = createFileRevision(context, destPath);
        // A server path is needed because isPathMoved compares paths as the message reports them.
        final String serverSourcePath = repositoryInfo.getServerPath(sourcePath, sourceChangeSetId);
        AncestorLink ancestor;
        // Link type BRANCHPOINT for a branch copy to the same logical path (never into trunk), MOVE when the
        // source is moved in this changeset, and COPY for any other copy.
        if ((branch != null) && (destLogicalPath.equals(srcLogicalPath) && !toTrunk)) {
            ancestor = new AncestorLink(sourceRevId, AncestorLink.BRANCHPOINT);
        }
        else if (context.isPathMoved(serverSourcePath)) {
            revision.setMove(true);
            ancestor = new AncestorLink(sourceRevId, AncestorLink.MOVE);
        }
        else {
            revision.setCopy(true);
            ancestor = new AncestorLink(sourceRevId, AncestorLink.COPY);
        }
        revision.setFileType(dao.getFileType(sourceRevId));
        int srcLineCount = dao.getLineCount(sourceRevId);
        // A change info for the destination means the copied entry also has a diff in this
        // message.
        ChangeInfo changeInfo = context.getChangeInfo(destPath);
        if (changeInfo != null) {
            revision.setHunks(changeInfo.getHunks());
            int previousRevid = -1;
            long previousCSID = dao.getLatestPathChange(destPath);
            if (previousCSID != -1) {
                previousRevid = dao.getRevId(destPath, previousCSID);
            }
            // a copy may be recorded as a replace of an existing path
            if (previousRevid != -1 && action == 'R') {
                // With a generated diff the new count is derived from the previous one, for
                // example 100 previous + 10 added - 4 removed = 106. Otherwise numAdded is taken
                // as the full count. The count is recorded as added and every previous line as
                // removed.
                int prevLineCount = dao.getLineCount(previousRevid);
                int lineCount;
                if(changeInfo.isDiffGenerated()) {
                   lineCount = prevLineCount + changeInfo.getNumAdded() - changeInfo.getNumRemoved();
                }
                else {
                    lineCount = changeInfo.getNumAdded();
                }
                setRevisionLineInfo(revision, lineCount, lineCount, prevLineCount, changeInfo.getTmpDiffAddedFile(), changeInfo.getTmpDiffRemovedFile());
                // Properties start from the destination's previous revision, not from the copy
                // source.
                setRevisionProperties(revision, changeInfo, dao.loadSvnProperties(previousRevid));
            }
            else {
                revision.setAdded(true);
                setRevisionLineInfo(revision, changeInfo.getNumAdded(), changeInfo.getNumAdded(), 0, changeInfo.getTmpDiffAddedFile(), changeInfo.getTmpDiffRemovedFile());
                setRevisionProperties(revision, changeInfo, null);
                revision.createAdditionHunk();
            }
        }
        else {
            // No diff, so the content equals the source: its line count and properties are carried
            // over as an addition.
            revision.setAdded(true);
            revision.setProperties(dao.loadSvnProperties(sourceRevId));
            setRevisionLineInfo(revision, srcLineCount, srcLineCount, 0, null, null);
            revision.createAdditionHunk();
        }
        insertNewRevision(context, revision, ancestor);
    }

    /**
     * Records a copy whose source is outside the repository as plain additions. The path itself is
     * added unless its latest record up to this revision is live. Then each subpath the message
     * info lists is added, except those covered by a more specific change.
     */
    private void processAdditionalEntry(Path destPath, SvnMessageContext context) throws DbException {
        // check if path exists in repo.
        boolean exists = false;
        long csid = dao.getLatestPathChangeUpto(destPath, context.getRevision());
        if (csid != -1) {
            int revid = dao.getRevId(destPath, csid);
            exists = !dao.isDeleted(revid);
        }
        if (!exists) {
            processAddition(context, destPath, 'A');
        }
        List<Path> addedTree = context.getMessageInfo().getSubPaths(destPath);
        for (Path path : addedTree) {
            if (context.isCurrentMostSpecific(path)) {
                processAddition(context, path, 'A');
            }
        }
    }

    /**
     * Requires message info and throws without it. A path whose latest DB revision is not deleted
     * is turned into a replace even when SVN reports an add. Any earlier revision, deleted or not,
     * becomes a DIRECT ancestor.
     */
    private void processAddition(SvnMessageContext context, Path physicalPath, char action) throws DbException {
        if (!context.hasMessageInfo()) {
            throw new DbException("Unable to get diff information for revision " + context.getRevision());
        }
        // May be null, for example for a directory, which has no diff.
        ChangeInfo info = context.getChangeInfo(physicalPath);
        SvnRevInfo revision = createFileRevision(context, physicalPath);
        revision.setAdded(true);
        AncestorLink ancestorLink = null;

        int ancestorRevid = -1;
        long previousRevision = dao.getLatestPathChange(physicalPath);
        if (previousRevision != -1) {
            // this path has changes in the db, it should be an update even
            // if it is currently being added
            ancestorRevid = dao.getRevId(physicalPath, previousRevision);
            if (ancestorRevid != -1) {
                if (!dao.isDeleted(ancestorRevid)) {
                    action = 'R';
                }
                ancestorLink = new AncestorLink(ancestorRevid, AncestorLink.DIRECT);
            }
        }
        // From here R covers both a real replace and an add over a record that is not deleted.
        if (action == 'R') {
            if (info == null) {
                if (ancestorRevid == -1) {
                    // new directory (file entries should have info entries)
                    revision.setFileType(FileRevision.TYPE_DIR);
                }
                else {
                    revision.setFileType(dao.getFileType(ancestorRevid));
                    // Unchanged content is carried over from the ancestor: type, line count and
                    // properties are copied.
                    revision.setLineCount(lineCount(ancestorRevid));
                    revision.setProperties(dao.loadSvnProperties(ancestorRevid));
                    revision.createAdditionHunk();
                }
            }
            else {
                if (ancestorRevid == -1) {
                    // No usable ancestor, so it is treated as a fresh addition: numAdded lines,
                    // none removed.
                    setRevisionLineInfo(revision, info.getNumAdded(), info.getNumAdded(), 0, info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                    setRevisionProperties(revision, info, null);
                    revision.setFileType(info.isFileDiff() ? FileRevision.TYPE_FILE : FileRevision.TYPE_DIR);
                    // The diff's own hunks are kept when present, otherwise an addition hunk
                    // covers the file.
                    if (info.getHunks() == null || info.getHunks().isEmpty()) {
                        revision.createAdditionHunk();
                    }
                    else {
                        revision.setHunks(info.getHunks());
                    }
                }
                else {
                    int previousLineCount = dao.getLineCount(ancestorRevid);
                    int lineCount;
                    if(info.isDiffGenerated()) {
                       // For example 50 previous lines, 20 added and 5 removed give 65.
                       lineCount = previousLineCount + info.getNumAdded() - info.getNumRemoved();
                    }
                    else {
                        lineCount = info.getNumAdded();
                    }
                    // Recorded as a full replace: the new count as added and all previous lines as
                    // removed, for example 65 and 50. This matches the replace hunk built from
                    // previousLineCount.
                    setRevisionLineInfo(revision, lineCount, lineCount, previousLineCount, info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                    setRevisionProperties(revision, info, dao.loadSvnProperties(ancestorRevid));
                    revision.createReplaceHunk(previousLineCount);
                    revision.setFileType(dao.getFileType(ancestorRevid));
                }
            }
        }
        else
        if (info == null || !info.isFileDiff()) {
            // An addition without a file diff is treated as a directory and takes only the updated
            // properties.
            revision.createAdditionHunk();
            revision.setFileType(FileRevision.TYPE_DIR);
            if (info != null) {
                revision.setProperties(info.getUpdatedProperties());
            }
        }
        else {
            // The count is added minus removed. For example 30 added and 0 removed gives 30.
            setRevisionLineInfo(revision, (info.getNumAdded() - info.getNumRemoved()), info.getNumAdded(), info.getNumRemoved(), info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
            setRevisionProperties(revision, info, null);
            revision.createAdditionHunk();
        }
        insertNewRevision(context, revision, ancestorLink);
    }

    private int lineCount(int ancestorRevid) throws DbException {
        return dao.getLineCount(ancestorRevid);
    }

    /**
     * Sets the three counts and both temp diff files together. Callers pass null files when there
     * is no diff content, which clears any files createFileRevision attached.
     */
    private void setRevisionLineInfo(SvnRevInfo revision, int lineCount, int numAdded, int numRemoved, File tmpAdded, File tmpRemoved) {
        revision.setLineCount(lineCount);
        revision.setLinesAdded(numAdded);
        revision.setLinesRemoved(numRemoved);
        revision.setTmpDiffAddedFile(tmpAdded);
        revision.setTmpDiffRemovedFile(tmpRemoved);
    }

    /**
     * Builds a revision with the context's revision number, author, date and message, the branch
     * info from setPathInfo and a default type TYPE_FILE that callers override. Temp diff files
     * are attached when the message has a change info for the path.
     */
    private SvnRevInfo createFileRevision(SvnMessageContext context, Path physicalPath) {
        SvnRevInfo revision = new SvnRevInfo(repositoryInfo.getName());
        revision.setSVNRevision(context.getRevision());
        revision.setAuthor(context.getAuthor());
        revision.setDate(context.getDate());
        revision.setComment(context.getMessage());
        revision.setPath(physicalPath);
        setPathInfo(revision);
        revision.setFileType(FileRevision.TYPE_FILE);

        ChangeInfo ci = context.getChangeInfo(physicalPath);
        if (ci != null) {
            revision.setTmpDiffAddedFile(ci.getTmpDiffAddedFile());
            revision.setTmpDiffRemovedFile(ci.getTmpDiffRemovedFile());
        }
        return revision;
    }

    /**
     * Records a modify of physicalPath. For a non-tag path with more than one applicable change,
     * it is dropped when a shorter added or replaced path covers it. A path with no record is
     * filled in from the repository (createAsRequired, not during import), turned into an addition
     * when another change applies, or logged and inserted without an ancestor.
     */
    private void processModification(SvnMessageContext context, Path physicalPath) throws DbException {
        if (!context.hasMessageInfo()) {
            throw new DbException("Unable to get diff information for revision " + context.getRevision());
        }
        List<ChangePath> applicablePaths = context.getApplicableChangePaths(physicalPath);
        // if there is currently more than one change applicable to it, ignore modifications
        // that are covered by an add or replace of a parent path
        if(applicablePaths.size() > 1 && !repositoryInfo.getPathMatcher().isTag(physicalPath)) {
            String serverPath = repositoryInfo.getServerPath(physicalPath, context.getRevision());
            for (ChangePath applicablePath : applicablePaths) {
                char action = applicablePath.getAction();
                // A shorter server path among the applicable changes is taken as a parent of this
                // path.
                if(applicablePath.getPath().length() < serverPath.length() && (action == 'R' || action == 'A')) {
                    return;
                }
            }
        }
        SvnRevInfo revision = createFileRevision(context, physicalPath);
        revision.setModify(true);
        int ancestorRevid = -1;
        AncestorLink ancestorLink = null;
        boolean newlyCreated = false;
        long previousRevision = dao.getLatestPathChange(physicalPath);
        if (previousRevision == -1) {
            // copy recorded as modify
            List<ChangePath> applicableChanges = context.getApplicableChangePaths(physicalPath);
            // The current change is removed, so only other changes, such as a copy of a parent,
            // are considered.
            applicableChanges.remove(context.getCurrentPath());
            ChangePath mostSpecific = ChangePathUtil.getMostSpecific(applicableChanges);
            if (mostSpecific == null) {
                if (createAsRequired) {
                    // fill in the missing revision from the repository
                    if (!initialImportInProgress) {
                        // Fill-in supplies type, line count, hunk and properties from the
                        // repository. The diff handling below is skipped, and the entry keeps no
                        // ancestor.
                        fillInRevisionInfo(revision, diffTextCache);
                        newlyCreated = true;
                    }
                }
                else {
                    Logs.APP_LOG.error("Modification found to " + revision.getRevInfoKey() + " with no previous revision");
                }
            }
            else {
                // another change applies to this path - treat it as an addition
                revision.setModify(false);
                revision.setAdded(true);
            }
        }
        else {
            ancestorRevid = dao.getRevId(physicalPath, previousRevision);
            if (ancestorRevid != -1) {
                ancestorLink = new AncestorLink(ancestorRevid, AncestorLink.DIRECT);
            }
        }
        if (!newlyCreated) {
            ChangeInfo info = context.getChangeInfo(physicalPath);
            int ancestorLineCount = 0;
            // An empty map rather than null, so with no ancestor the diff's properties are applied
            // to nothing.
            Map<String, String> ancestorProperties = new HashMap<String, String>();
            if (ancestorRevid != -1) {
                ancestorLineCount = dao.getLineCount(ancestorRevid);
                ancestorProperties = dao.loadSvnProperties(ancestorRevid);
                revision.setFileType(dao.getFileType(ancestorRevid));
            }
            if (info != null) {
                // For example an ancestor with 200 lines, 12 added and 7 removed gives 205.
                int lineCount = ancestorLineCount + info.getNumAdded() - info.getNumRemoved();
                setRevisionLineInfo(revision, lineCount, info.getNumAdded(), info.getNumRemoved(), info.getTmpDiffAddedFile(), info.getTmpDiffRemovedFile());
                setRevisionProperties(revision, info, ancestorProperties);
                if (revision.isAdded()) {
                    revision.createAdditionHunk();
                }
                else {
                    revision.setHunks(info.getHunks());
                }
                if (!info.isFileDiff()) {
                    revision.setFileType(FileRevision.TYPE_DIR);
                }
            }
            else {
                // No diff for the path, so the ancestor's line count is kept with nothing added or
                // removed.
                setRevisionLineInfo(revision, ancestorLineCount, 0, 0, null, null);
                revision.setProperties(dao.loadSvnProperties(ancestorRevid));
            }
            // A binary file that had lines is recorded as all of them removed, for example 80
            // previous lines give 0, 0, 80 with a deletion hunk.
            if (revision.isBinary() && ancestorLineCount != 0) {
                setRevisionLineInfo(revision, 0, 0, ancestorLineCount, null, null);
                revision.createDeletedHunk();
            }
            if (!revision.isBinary() && revision.isFile() && revision.getLineCount() == 0) {
                // this code is required to handle a case where empty files are
                // replaced with true text files - no diff will be generated in
                // that case.
                try {
                    // Exports the content to count lines directly. getFileLineCount returns 0 when
                    // the export does not succeed.
                    int lineCount = getFileLineCount(revision.getRevInfoKey(), diffTextCache, revision);

                    if (lineCount != 0) {
                        setRevisionLineInfo(revision, lineCount, lineCount, 0, revision.getTmpDiffAddedFile(), null);
                        revision.createAdditionHunk();
                    }
                }
                catch (IOException e) {
                    // ignored
                }
                catch (RepositoryClientException e) {
                    throw new DbException(e);
                }
            }
        }
        insertNewRevision(context, revision, ancestorLink);
    }

    /**
     * Exceptions from info2 or properties are only logged, leaving the revision with its defaults
     * (file type TYPE_FILE). Other client and IO failures become DbException. The client is returned in
     * every case.
     */
    private void fillInRevisionInfo(SvnRevInfo revision, DiffTextCache diffTextCache) throws DbException {
        allocateClient();
        try {
            // The content URL is resolved by the cache from the revision's own path and number.
            String url = cache.getContentURL(client, revision.getPath(), revision.getSvnRevision());
            Revision rev = new Revision.Number(revision.getSvnRevision());
            Info2 info = null;
            // symbolic links can cause repository exceptions to occur
            // in this case - just bail out of fill-in.
            try {
                Info2[] infoArray = client.info2(url, rev, rev, false);
                // An empty result is logged and leaves info null, so nothing more is filled in.
                if (infoArray.length == 0) {
                    Logs.APP_LOG.error("Unable to get file node info for " + revision.getRevInfoKey());
                }
                else {
                    info = infoArray[0];
                }
            }
            catch (RepositoryClientException e) {
                Logs.APP_LOG.debug("Exception getting Info for fill in rev - probably a symbolic link", e);
            }
            if (info != null) {
                revision.setFileType(info.getKind() == NodeKind.dir ? FileRevision.TYPE_DIR : FileRevision.TYPE_FILE);
                if (revision.getFileType() == FileRevision.TYPE_FILE) {
                    RevInfoKey key = revision.getRevInfoKey();
                    // The line count comes from exporting the content. The file counts as all
                    // lines added and none removed.
                    int lineCount = getFileLineCount(key, diffTextCache, revision);
                    revision.setLineCount(lineCount);
                    revision.setLinesAdded(lineCount);
                    revision.setLinesRemoved(0);
                    revision.createAdditionHunk();
                }
                try {
                    PropertyData[] properties = client.properties(url, rev, rev);
                    revision.setProperties(properties);
                }
                catch (RepositoryClientException e) {
                    Logs.APP_LOG.debug("Exception getting properties for fill in rev - probably a symbolic link", e);
                }
            }
        }
        catch (IOException e) {
            throw new DbException(e);
        }
        catch (RepositoryClientException e) {
            throw new DbException(e);
        }
        finally {
            returnClient();
        }
    }

    /**
     * Exports the revision's content into a new temp file from the cache and counts its lines,
     * returning 0 when the export reports failure. The temp file is set as the revision's
     * added-content file in every case, even after an exception.
     */
    private int getFileLineCount(RevInfoKey key, DiffTextCache diffTextCache, SvnRevInfo revision) throws IOException, DbException, RepositoryClientException {
        int lineCount = 0;
        LineCountingInputStream lcis = null;
        File contentFile = diffTextCache.getNewTempFile();
        try {
            // The key holds the revision as a string. parseLong throws NumberFormatException if it
            // is not a plain number.
            long revNumber = Long.parseLong(key.getRev());
            if (cache.exportContent(key.getPath(), contentFile, revNumber)) {
                FileInputStream fis = new FileInputStream(contentFile);
                lcis = new LineCountingInputStream(new BufferedInputStream(fis));
                lcis.readFully();
                lcis.close();
                // Read after the explicit close. The finally block closes the stream again through
                // IOHelper.
                lineCount = lcis.getLineCount();
            }
            else {
                Logs.APP_LOG.warn("Unable to determine file size for " + key);
            }
        }
        finally {
            IOHelper.close(lcis);
            revision.setTmpDiffAddedFile(contentFile);
        }
        return lineCount;
    }


    /**
     * Returns the new revid, or -1 when nothing was inserted. On refusal the revision's temp diff
     * files are deleted through the cache.
     */
    private int insertNewRevision(SvnMessageContext context, SvnRevInfo revision, AncestorLink ancestorLink) throws DbException {
        // first double check that it does not already exist
        int existingRevid = dao.getPureRevId(revision.getPath(), revision.getSvnRevision());
        // An existing record at this path and revision is kept, and the new one is dropped.
        if (existingRevid != -1) {
            Logs.APP_LOG.error("Attempting to insert a revison which already exists for " + revision.getRevInfoKey());
            diffTextCache.deleteFile(revision.getTmpDiffAddedFile());
            diffTextCache.deleteFile(revision.getTmpDiffRemovedFile());
            return -1;
        }
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        // Dead revisions skip the parent check and are inserted even when parents are missing or
        // being deleted.
        if (!revision.isDead() && !verifyParentDirs(context, revision.getPath())) {
            // a revision is being added with no parent directory.
            // Parent dirs are added silently when create as required is selected.
            if (!createAsRequired) {
                Logs.APP_LOG.error(
                        "Not inserting revision " + revision.getPath() + "@" + revision.getSvnRevision() +
                        " because a parent directory is missing"
                );
                diffTextCache.deleteFile(revision.getTmpDiffAddedFile());
                diffTextCache.deleteFile(revision.getTmpDiffRemovedFile());
                return -1;
            }
            else {
                if (!initialImportInProgress) {
                    // During the initial import the revision is inserted without creating parents
                    // here.
                    createParentDirs(context, revision.getPath());
                }
            }
        }
        int revid;
        // Tag paths get branch "tag:<tag>" unless the ancestor is an earlier revision of the same
        // path, in which case the ancestor's branch is kept. An ancestor from another path is
        // relinked with link type BRANCHPOINT, and every inserted tag revision is recorded under its tag.
        if (pathMatcher.getContainerId(revision.getPath()).startsWith("tag:")) {
            String tag = pathMatcher.getTag(revision.getPath());
            if (ancestorLink == null) {
                revision.setBranch("tag:" + tag);
            }
            else {
                int ancestorRevId = ancestorLink.getRevid();
                SvnRevInfo ancestorRev = dao.loadRevision(ancestorRevId);
                if (ancestorRev == null) {
                    Logs.APP_LOG.warn("Unable to find ancestor for " + revision.getRevInfoKey());
                    revision.setBranch("tag:" + tag);
                }
                // our ancestor is in the tag itself - we don't have to do anything, but
                // need to keep the branch info right
                else if (ancestorRev.getPath().equals(revision.getPath())) {
                    revision.setBranch(ancestorRev.getBranch());
                }
                else {
                    revision.setBranch("tag:" + tag);
                    ancestorLink = new AncestorLink(ancestorLink.getRevid(), AncestorLink.BRANCHPOINT);
                }
            }
            revid = dao.insertNew(revision, ancestorLink, repositoryInfo.isStoreDiffs());
            dao.addTag(revid, tag);
        }
        else {
            revid = dao.insertNew(revision, ancestorLink, repositoryInfo.isStoreDiffs());
        }
        return revid;
    }

    /**
     * Walks the parent's components from the root down, for example /a/b/c.txt checks /a and then
     * /a/b. It inserts a directory entry for each one with no record that no change in this
     * message covers. The shallower directories are inserted first, so each insertNewRevision call
     * finds its own parents present.
     */
    private void createParentDirs(SvnMessageContext context, Path path) throws DbException {
        Path parent = path.getParent();
        String[] components = parent.getComponents();
        Path parentPath = new Path();
        for (String component : components) {
            parentPath = new Path(parentPath, component);
            long csid = dao.getLatestPathChange(parentPath);
            if (csid == -1) {
                ChangePath bestChange = context.getMostSpecificChange(parentPath);
                if (bestChange == null) {
                    SvnRevInfo dir = createFileRevision(context, parentPath);
                    dir.setFileType(FileRevision.TYPE_DIR);
                    insertNewRevision(context, dir, null);
                }
            }
        }
    }

    /**
     * Checks each ancestor below the root; the root itself is never checked. A parent fails when
     * it has no record and no covering change, or when its most specific covering change is a
     * delete, whether or not it is recorded.
     */
    private boolean verifyParentDirs(SvnMessageContext context, Path path) throws DbException {
        Path parent = path.getParent();
        while (!parent.isRoot()) {
            long csid = dao.getLatestPathChange(parent);
            ChangePath bestChange = context.getMostSpecificChange(parent);
            if (csid == -1) {
                if (bestChange == null || bestChange.getAction() == 'D') {
                    return false;
                }
            }
            else {
                if (bestChange != null && bestChange.getAction() == 'D') {
                    return false;
                }
            }
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Starts from a copy of the ancestor properties, removes the keys the diff removed, then
     * applies the updated ones, so an update wins over a removal of the same key. For example
     * ancestor {a=1, b=2}, removed {b} and updated {c=3} give {a=1, c=3}.
     */
    private void setRevisionProperties(SvnRevInfo revision, ChangeInfo info, Map<String, String> ancestorProperties) {
        Map<String, String> properties = new HashMap<String, String>();
        if (ancestorProperties != null) {
            properties.putAll(ancestorProperties);
        }
        for (String key : info.getRemovedProperties()) {
            properties.remove(key);
        }
        Map<String, String> updatedProperties = info.getUpdatedProperties();
        for (String key : updatedProperties.keySet()) {
            properties.put(key, updatedProperties.get(key));
        }
        revision.setProperties(properties);
    }

    /**
     * Cancels only the client currently allocated, if any. The import visitors separately poll
     * statusReporter.isStopRequested and stop the walk themselves.
     */
    public synchronized void requestStop() {
        if (client != null) {
            client.cancel();
        }
    }
}
