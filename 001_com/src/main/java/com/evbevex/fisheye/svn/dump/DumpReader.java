/*
 * Loads a Subversion dump into a scratch repository and feeds its new revisions to the scanner.
 * readDump must run first: it creates the repository, loads the dump, and sets dumpInfo and
 * client, which readRevisions and exportContent then use. readRevisions first creates change sets
 * revision by revision, committing the cache in blocks. It then registers itself as the scanner's
 * content provider while metadata and content are indexed, so file content is read from the
 * scratch repository. The scratch directory is deleted when readDump ends, so content can only be
 * exported during that call.
 */
package com.evbevex.fisheye.svn.dump;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.svn.SvnCache;
import com.evbevex.fisheye.svn.SvnClientFactory;
import com.evbevex.fisheye.svn.SvnContentProvider;
import com.evbevex.fisheye.svn.SvnRepositoryInfo;
import com.evbevex.fisheye.svn.SvnRepositoryScanner;
import com.evbevex.fisheye.svn.SvnThrottledClient;
import com.evbevex.fisheye.svn.diff.DiffProcessor;
import com.evbevex.fisheye.svn.diff.MessageInfo;
import com.evbevex.fisheye.svn.diff.SvnDiffException;
import com.evbevex.fisheye.util.Throttle;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.ISVNOptions;
import org.tmatesoft.svn.core.wc.admin.SVNAdminClient;

/**
 * Reads a dump file (svnadmin dump, from revision 0) into the scanner's cache: the dump is loaded
 * into a scratch repository in the repository's temp dir, and its revisions go through the
 * scanner's own diff and changeset path, after those already in the cache. The revisions are then
 * indexed, their content coming from the dump.
 */
public class DumpReader implements SvnContentProvider {
    /**
     * The cache is committed after this many revisions and after the last one, so a stop rolls
     * back at most the revisions since the last commit.
     */
    private static final int COMMIT_BLOCK = 100;

    private final SvnRepositoryScanner scanner;
    /**
     * Both fields are null until readDump sets them, and exportContent depends on them.
     */
    private SvnRepositoryInfo dumpInfo;
    private SvnThrottledClient client;

    public DumpReader(SvnRepositoryScanner scanner) {
        this.scanner = scanner;
    }

    public void readDump(File dumpFile) throws IOException, RepositoryClientException, DbException {
        SvnRepositoryInfo repInfo = (SvnRepositoryInfo) scanner.getRepositoryInfo();
        File dir = new File(repInfo.getRepoTempDir(), "dump");
        // Clears what an earlier load left behind so a fresh repository can be created in the same
        // place.
        IOHelper.recursiveDelete(dir, Integer.MAX_VALUE);
        try {
            String url = SVNRepositoryFactory.createLocalRepository(dir, true, false).toString();
            InputStream in = new BufferedInputStream(new FileInputStream(dumpFile));
            try {
                scanner.getStatus().setMessage("Loading dump " + dumpFile);
                new SVNAdminClient((ISVNAuthenticationManager) null, (ISVNOptions) null).doLoad(dir, in);
            } finally {
                IOHelper.close(in);
            }
            // Takes the real repository's base, path matcher, case sensitivity and base-history
            // setting, so local paths worked out for dump revisions match those of the real
            // repository.
            dumpInfo = new SvnRepositoryInfo(url, repInfo.getRepositoryBase(-1), repInfo.getPathMatcher(), repInfo.isCaseSensitive(), repInfo.isFollowBaseHistory(), repInfo.getCommandTimeout());
            dumpInfo.setName(repInfo.getName());
            // A client of its own with a new Throttle, used only for the scratch repository.
            client = new SvnClientFactory(repInfo.getName(), new Throttle(), null, repInfo.getCommandTimeout()).createClient();
            readRevisions(url, repInfo);
        } catch (SVNException e) {
            // svnkit failures while creating or loading the repository are reported as
            // IOException, keeping the cause.
            throw new IOException("Unable to load dump " + dumpFile + ": " + e.getMessage(), e);
        } finally {
            // The scratch repository is removed whether loading and indexing succeed or fail.
            IOHelper.recursiveDelete(dir, Integer.MAX_VALUE);
        }
    }

    private void readRevisions(String url, SvnRepositoryInfo repInfo) throws RepositoryClientException, DbException, IOException {
        SvnCache cache = scanner.getSvnCache();
        // Continues after the last revision already in the cache; with the cache at 40 and the
        // dump's head at 120, revisions 41 to 120 are read.
        long start = cache.getPhase1Revision() + 1;
        long end = client.info2(url, Revision.HEAD, Revision.HEAD, false)[0].getRev();
        if (start > end) {
            return;
        }
        // The store-diffs setting is recorded only while the cache holds nothing past revision 0.
        if (cache.getPhase1Revision() == 0) {
            cache.setScanProperty(CommonProperties.STORE_DIFFS, repInfo.isStoreDiffs() ? 1 : 0);
        }
        DiffProcessor diffProcessor = new DiffProcessor(dumpInfo, client, scanner.getStatus(), scanner.getDiffTextCache());
        LogMessage[] messages = client.logMessages(url, new Revision.Number(start), new Revision.Number(end), false, true);
        for (int i = 0; i < messages.length; i++) {
            // On a stop, work since the last commit is discarded and indexing and the phase-2
            // revision are skipped; blocks already committed stay.
            if (scanner.getStatus().isStopRequested()) {
                cache.rollback();
                return;
            }
            LogMessage message = messages[i];
            scanner.getStatus().setMessage("Loading revision " + message.getRevisionNumber());
            MessageInfo messageInfo;
            try {
                messageInfo = diffProcessor.processMessage(message);
            } catch (SvnDiffException e) {
                // A diff failure aborts the load as a DbException; blocks committed earlier remain
                // in the cache.
                throw new DbException("Problem getting diff information for rev" + message.getRevisionNumber(), e);
            }
            // Revision properties are attached before createChangeSet, which takes the finished
            // MessageInfo.
            messageInfo.setRevProps(client.revProperties(url, message.getRevision()));
            scanner.createChangeSet(message, messageInfo);
            // With i counting from 0, the first commit comes after the 100th message (i = 99), and
            // the last message always commits.
            if ((i + 1) % COMMIT_BLOCK == 0 || i == messages.length - 1) {
                cache.setPhase1Revision(message.getRevisionNumber());
                cache.commit();
            }
        }
        // While set, the scanner's indexing reads content through exportContent; it is reset in
        // the finally block because the scratch repository is deleted afterwards.
        scanner.setContentProvider(this);
        try {
            scanner.indexMetadata(start, end);
            scanner.indexContent(start, end);
        } finally {
            scanner.setContentProvider(null);
        }
        // The phase-2 revision moves to end only after both indexing steps have finished.
        cache.setPhase2Revision(end);
        if (!cache.isInitialScanDone()) {
            cache.markInitialScanDone();
        }
        cache.commit();
    }

    /**
     * Always returns true; failures come back as exceptions, and the file is overwritten.
     */
    public boolean exportContent(Path physicalPath, File file, long revision) throws RepositoryClientException, IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            client.streamFileContent(dumpInfo.getPathURL(physicalPath, revision), new Revision.Number(revision), out);
        } finally {
            IOHelper.close(out);
        }
        return true;
    }

    /**
     * The encoding comes from the scanner's cache, not from the dump.
     */
    public Charset getTextEncoding(RevInfoKey key) throws DbException {
        return scanner.getSvnCache().getTextEncoding(key);
    }
}
