/*
 * Serves a Subversion repository's indexed data and its live content. Metadata (revisions, change
 * sets, path histories, properties) comes from a new SvnRevInfoDAO per call. File content, exports
 * and blame go to the repository through clients borrowed from a pool, so setClientFactory must
 * run before those calls. Revision numbers travel as decimal strings in RevInfoKey and change-set
 * ids and are parsed back to longs where needed. File histories are wrapped in a
 * SortedMapFileHistory subclass that resolves numbers, tags, branches and HEAD, and blame output
 * is folded into chunks of consecutive lines from one revision.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RecentChangesSearcher;
import com.evbevex.fisheye.rep.RepositoryCache;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.SortedMapFileHistory;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.svn.db.SvnRevInfo;
import com.evbevex.fisheye.svn.db.SvnRevInfoDAO;
import com.evbevex.fisheye.util.SortedMultiMap;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.tigris.subversion.javahl.BlameCallback;
import org.tigris.subversion.javahl.Revision;

/**
 * Subversion-backed repository cache. Calls that read the repository borrow a client from the pool
 * that setClientFactory sets up and hand it back in a finally block.
 */
public class SvnCache extends RepositoryCache implements SvnContentProvider {
    /**
     * Null until setClientFactory runs; every content, export and blame call borrows from it.
     */
    private GenericObjectPool clientPool;
    private final SvnRepositoryInfo repositoryInfo;

    public SvnCache(SvnRepositoryInfo repInfo) {
        this.repositoryInfo = repInfo;
    }

    /**
     * Builds a new DAO on each call from the shared database handle and string tables plus the
     * repository's path matcher, case sensitivity and name. Methods that need several lookups keep
     * one instance in a local variable.
     */
    public SvnRevInfoDAO createDAO() {
        return new SvnRevInfoDAO(getInfDb(), getCommonStringTables(), repositoryInfo.getPathMatcher(), repositoryInfo.isCaseSensitive(), repositoryInfo.getName());
    }

    public SvnLogicalPathMatcher getPathMatcher() {
        return repositoryInfo.getPathMatcher();
    }

    /**
     * Each call builds a new pool; makeObject asks the factory for a client only when the pool has
     * no idle one to lend.
     */
    public void setClientFactory(final SvnClientFactory clientFactory) {
        clientPool = new GenericObjectPool(new BasePoolableObjectFactory() {
            public Object makeObject() {
                return clientFactory.createClient();
            }
        });
        // Up to 50 clients may be lent at once. When a client is returned and 3 are already idle,
        // the pool destroys it instead of keeping it.
        clientPool.setMaxActive(50);
        clientPool.setMaxIdle(3);
        // When all 50 are lent, a borrower blocks for up to 20000 ms; past that, borrowObject
        // throws, and allocateClient turns that into a DbException.
        clientPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        clientPool.setMaxWait(20000);
    }

    public SvnThrottledClient allocateClient() throws DbException {
        try {
            // Any exception from the pool, including a wait timeout or a failing factory, is
            // wrapped in a DbException that names the repository.
            return (SvnThrottledClient) clientPool.borrowObject();
        } catch (Exception e) {
            throw new DbException("Unable to allocate a Subversion client for " + repositoryInfo.getRepositoryDescriptor(), e);
        }
    }

    public void returnClient(SvnThrottledClient client) {
        // A null client is ignored, and a failure handing a client back is only logged. Because of
        // this, a call made from a finally block never replaces the exception already propagating
        // from that block.
        if (client != null) {
            try {
                clientPool.returnObject(client);
            } catch (Exception e) {
                Logs.APP_LOG.error("Exception returning client instance", e);
            }
        }
    }

    /**
     * The URL of the physical path as it was at the revision.
     */
    public String getContentURL(SvnThrottledClient client, Path physicalPath, long revision) {
        // The URL is built from the path and revision alone, through the repository info.
        return repositoryInfo.getPathURL(physicalPath, revision);
    }

    /**
     * Text and binary fetches both end here. The key's revision string is parsed as a decimal
     * long; a non-numeric one throws NumberFormatException, and finally still returns the client.
     */
    private void streamContent(RevInfoKey key, OutputStream out) throws IOException, DbException {
        SvnThrottledClient client = allocateClient();
        try {
            long revision = Long.parseLong(key.getRev());
            client.streamFileContent(getContentURL(client, key.getPath(), revision), new Revision.Number(revision), out);
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception loading Subversion content for " + key, e);
            // Client failures are logged and surface to callers as DbException.
            throw new DbException("Subversion client exception fetching content: " + e.getMessage(), e);
        } finally {
            returnClient(client);
        }
    }

    /**
     * The client is borrowed before the file is opened. Success returns true, and failures surface
     * as exceptions.
     */
    public boolean exportContent(Path physicalPath, File file, long revision) throws RepositoryClientException, IOException {
        SvnThrottledClient client;
        try {
            client = allocateClient();
        } catch (DbException e) {
            throw new RepositoryClientException(e.getMessage(), e);
        }
        OutputStream out;
        // If opening the output file fails, the client must be returned here, because the
        // try/finally that releases it has not been entered yet.
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
        } catch (IOException e) {
            returnClient(client);
            throw e;
        }
        // Once both the client and the stream exist, this block's finally releases them, closing
        // the stream before the client goes back to the pool.
        try {
            client.streamFileContent(getContentURL(client, physicalPath, revision), new Revision.Number(revision), out);
            return true;
        } finally {
            out.close();
            returnClient(client);
        }
    }

    /**
     * Text revisions are fetched exactly as binary ones are, through streamContent.
     */
    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev) throws IOException, DbException {
        streamContent(key, out);
    }

    public void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException {
        streamContent(key, out);
    }

    /**
     * The charset named by the revision's svn:mime-type, else the repository's configured one,
     * else the platform's.
     */
    public Charset getTextEncoding(RevInfoKey key) throws DbException {
        // A missing revision leaves mimeType null, so the configured and platform charsets are the
        // only fallbacks.
        SvnRevInfo revInfo = (SvnRevInfo) getFileRevision(key);
        String mimeType = revInfo == null ? null : revInfo.getProperties().get("svn:mime-type");
        if (mimeType != null) {
            // Example: for "text/plain; charset=UTF-8", "charset=" is found in the lowercased
            // copy, and the text after its 8 characters, trimmed, gives "UTF-8".
            int i = mimeType.toLowerCase().indexOf("charset=");
            if (i >= 0) {
                try {
                    return Charset.forName(mimeType.substring(i + 8).trim());
                } catch (IllegalArgumentException e) {
                    Logs.APP_LOG.warn("Unknown charset in svn:mime-type of " + key + ": " + mimeType);
                }
            }
        }
        // The configured name is used only when the JVM supports it; otherwise the platform
        // default is returned.
        if (repositoryInfo.getCharset() != null && Charset.isSupported(repositoryInfo.getCharset())) {
            return Charset.forName(repositoryInfo.getCharset());
        }
        return Charset.defaultCharset();
    }

    public String getRepositoryName() {
        return repositoryInfo.getName();
    }

    public String getRepositoryType() {
        return "svn";
    }

    public boolean isCaseSensitive() {
        return repositoryInfo.isCaseSensitive();
    }

    /**
     * Author line counts are shown only when the repository is set to store diffs.
     */
    public boolean showAuthorLinecount() {
        return repositoryInfo.isStoreDiffs();
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() throws DbException {
        return createDAO().getCommonRevInfoDAO();
    }

    public AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical) {
        return CommonQuery3Helper.findRevisionsUnderDirQuery3(dir, repositoryInfo.isCaseSensitive());
    }

    /**
     * -1 means no change is recorded for the path. Otherwise, the change set of the latest change
     * is mapped to that path's revision id there.
     */
    private int getLatestRevid(SvnRevInfoDAO dao, Path path) throws DbException {
        long csid = dao.getLatestPathChange(path);
        return csid == -1 ? -1 : dao.getPureRevId(path, csid);
    }

    public boolean isFile(Path path) throws DbException {
        SvnRevInfoDAO dao = createDAO();
        int revid = getLatestRevid(dao, path);
        // Only file type code 1 counts. A path with no revision (-1) gives false without loading a
        // type.
        return revid != -1 && dao.getFileType(revid) == 1;
    }

    /**
     * Directories are stored as revisions too; only the paths whose latest revision is a file are
     * listed.
     */
    public Path[] listFiles(Path dir) throws DbException {
        List<Path> files = new ArrayList<Path>();
        // Each listed path costs its own DAO and lookups through isFile, so large directories mean
        // one round of lookups per entry.
        for (Path path : super.listFiles(dir)) {
            if (isFile(path)) {
                files.add(path);
            }
        }
        return files.toArray(new Path[files.size()]);
    }

    public FileRevision getFileRevision(int revid) throws DbException {
        return createDAO().loadRevision(revid);
    }

    public FileRevision getFileRevision(RevInfoKey key) throws DbException {
        SvnRevInfoDAO dao = createDAO();
        // The key's revision string is parsed as a change set number and mapped to this path's
        // revision id at that change set; a non-numeric string throws NumberFormatException.
        return dao.loadRevision(dao.getPureRevId(key.getPath(), Long.parseLong(key.getRev())));
    }

    public ChangeSet getChangeSet(String csid) throws DbException {
        long rev;
        try {
            // A non-numeric id gives null instead of an exception, and findRecentChangeSets then
            // skips it.
            rev = Long.parseLong(csid);
        } catch (NumberFormatException e) {
            return null;
        }
        return createDAO().loadChangeSet(rev, repositoryInfo.getName());
    }

    public LongSet getChangesets(long start, long end) throws DbException {
        return createDAO().getChangesets(start, end);
    }

    public List<String> findRecentChangeSetIds(RecentChangesParams params) throws DbException {
        final SvnRevInfoDAO dao = createDAO();
        // Search hits arrive as revision ids and are turned into change set ids through the key's
        // revision string, or null when no key exists. Date ordering is delegated to doDateSort.
        RecentChangesSearcher searcher = new RecentChangesSearcher(getLuceneConnection(), getInfDb().get(), params, findDirInfo(params.getPath()), isCaseSensitive()) {
            protected String extractResult(int revid) throws IOException, DbException {
                RevInfoKey key = dao.getKey(revid);
                return key == null ? null : key.getRev();
            }

            protected Collection<String> sortDateResults(long date, Set<String> csids, int searchDirection) {
                return doDateSort(date, csids, searchDirection);
            }
        };
        try {
            return searcher.findRecentChangeSets();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public List<ChangeSet> findRecentChangeSets(RecentChangesParams params) throws DbException {
        List<ChangeSet> results = new ArrayList<ChangeSet>();
        for (String id : findRecentChangeSetIds(params)) {
            ChangeSet cs = getChangeSet(id);
            // Ids that no longer load are dropped, so the list can be shorter than the id list.
            if (cs != null) {
                results.add(cs);
            }
        }
        return results;
    }

    public List<String> getSimilarChangeSetIds(String csid) throws DbException {
        // Both similar-id lookups return an empty list for any input.
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException {
        return Collections.emptyList();
    }

    private FileHistory createFileHistory(Path path, SortedMultiMap<Long, FileRevision> revisions) {
        return new SortedMapFileHistory(path, revisions) {
            /**
             * A revision number resolves to the path's newest revision at or before it; otherwise
             * a tag, a branch or HEAD.
             */
            public String resolveRevisionFromString(Path lpath, String s) {
                try {
                    // Keeps the last key at or below the number in the map's iteration order. With
                    // keys 3, 7 and 12 in ascending order, s = "10" gives "7".
                    long rev = Long.parseLong(s);
                    Long best = null;
                    for (Long csid : getRevisionMap().keySet()) {
                        if (csid <= rev) {
                            best = csid;
                        }
                    }
                    // A numeric string with no revision at or before it returns null without
                    // trying tags, branches or HEAD.
                    return best == null ? null : best.toString();
                } catch (NumberFormatException e) {
                    // not a number; try tags and branches
                }
                String branchRev = null;
                // A tag match returns at once. A branch match keeps overwriting branchRev, so the
                // last matching revision in getRevisionsSorted order wins, and tags are tried
                // before branches.
                for (FileRevision info : getRevisionsSorted()) {
                    if (info.getTags().contains(s)) {
                        return info.getRevision();
                    }
                    if (s.equals(info.getBranch())) {
                        branchRev = info.getRevision();
                    }
                }
                if (branchRev != null) {
                    return branchRev;
                }
                // HEAD is tried last, so a tag or branch literally named HEAD takes precedence
                // over it.
                return "HEAD".equals(s) ? getHead() : null;
            }

            public String getMainBranch() {
                String trunk = repositoryInfo.getPathMatcher().getTrunk(getPath());
                // A path under no trunk reports "root:" as its main branch.
                return trunk == null ? "root:" : trunk;
            }
        };
    }

    /**
     * Holds only the revisions recorded for this exact path, keyed by change set number;
     * getFullFileHistory follows ancestry instead.
     */
    public FileHistory getFileHistory(Path path, boolean physicalOnly) throws DbException {
        SvnRevInfoDAO dao = createDAO();
        SortedMultiMap<Long, FileRevision> history = new SortedMultiMap<Long, FileRevision>();
        for (Map.Entry<Long, Integer> entry : dao.getPathRevisions(path).entrySet()) {
            history.add(entry.getKey(), dao.loadRevision(entry.getValue()));
        }
        return createFileHistory(path, history);
    }

    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        SortedMultiMap<Long, FileRevision> ancestry = new SortedMultiMap<Long, FileRevision>();
        // -1 means no change is recorded, giving an empty history rather than null.
        long latestCsid = createDAO().getLatestPathChange(path);
        if (latestCsid != -1) {
            // The ancestry walk starts from the path's latest change set.
            SortedMapFileHistory.addFileAncestry(this, ancestry, new RevInfoKey(path, Long.toString(latestCsid)), true, physicalOnly);
        }
        return createFileHistory(path, ancestry);
    }

    public Blame getBlame(final RevInfoKey revInfoKey) throws DbException, IOException {
        final FileRevision revision = getFileRevision(revInfoKey);
        // Both checks run before a client is borrowed. A missing revision and a non-annotatable
        // one each throw PathNotFoundException with their own message.
        if (revision == null) {
            throw new PathNotFoundException("File not found", revInfoKey);
        }
        if (!revision.isAnnotatable()) {
            throw new PathNotFoundException("File is not annotatable", revInfoKey);
        }
        // The full history lets each blamed line's revision map to a stored FileRevision. Lines
        // from revisions absent from it get a BlameInfo built from the callback's author and date
        // instead.
        final FileHistory history = getFullFileHistory(revInfoKey.getPath());
        final List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();
        SvnThrottledClient client = allocateClient();
        try {
            long rev = Long.parseLong(revInfoKey.getRev());
            Revision pegRev = new Revision.Number(rev);
            // Blames from revision 0 up to the peg revision, with the path resolved at the peg.
            client.blame(getContentURL(client, revInfoKey.getPath(), rev), pegRev, new Revision.Number(0), pegRev, new BlameCallback() {
                // lineNum is the 0-based index of the next line; currentRev and currentChunk
                // describe the chunk still being extended.
                private int lineNum = 0;
                private long currentRev = -1;
                private Blame.BlameChunk currentChunk = null;

                public void singleLine(Date changed, long lineRev, String author, String line) {
                    if (currentRev == lineRev && currentChunk.getLength() < Blame.MAX_CHUNK_LENGTH) {
                        currentChunk.incLength(1);
                    } else {
                        FileRevision fileRev = history.getRevision(Long.toString(lineRev));
                        Blame.BlameInfo info = fileRev != null ? new Blame.BlameInfo(fileRev)
                                : new Blame.BlameInfo(author, revision.getPath(), Long.toString(lineRev), null, changed == null ? 0 : changed.getTime());
                        currentRev = lineRev;
                        currentChunk = new Blame.BlameChunk(info, lineNum, lineNum);
                        chunks.add(currentChunk);
                    }
                    // Counted for every line, so each new chunk starts at the index of its first
                    // line.
                    lineNum++;
                }
            });
            return new Blame(chunks);
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception getting annotation for " + revInfoKey, e);
            // Client failures are logged and rethrown as IOException with the client's message.
            throw new IOException("Exception getting annotation blame: " + e.getMessage());
        } finally {
            returnClient(client);
        }
    }

    /**
     * The branch a path lies on: its branch or trunk name, null for a path in no container.
     */
    public String getImpliedBranch(Path path) {
        SvnLogicalPathMatcher pathMatcher = repositoryInfo.getPathMatcher();
        String branch = pathMatcher.getBranch(path);
        // A branch name is preferred; the trunk name is used only when there is none, and null
        // results when neither matches.
        return branch != null ? branch : pathMatcher.getTrunk(path);
    }

    /**
     * Each property, comment, author and date update below goes through its own new DAO.
     */
    public void updateRevisionProperty(long csid, String name, String value) throws DbException {
        createDAO().updateRevisionProperty(csid, name, value);
    }

    public void removePurgedRevProps(long csid, Set retainSet) throws DbException {
        createDAO().removePurgedRevProps(csid, retainSet);
    }

    public void updateRevisionComment(RevInfoKey key, String comment) throws DbException {
        createDAO().updateRevisionComment(key, comment);
    }

    public void updateRevisionAuthor(RevInfoKey key, String author) throws DbException {
        createDAO().updateRevisionAuthor(key, author);
    }

    public void updateRevisionDate(RevInfoKey key, long date) throws DbException {
        createDAO().updateRevisionDate(key, date);
    }
}
