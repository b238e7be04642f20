/*
 * Serves a Perforce repository's cached metadata and its live content. Lookups of keys, revisions,
 * change sets, histories and jobs go through a new P4RevInfoDAO built over the cache database and
 * string tables. File content and annotations come from the server through P4Client instances
 * borrowed from a commons-pool GenericObjectPool. start() must run before any DAO is built,
 * because it creates the string tables each DAO receives. setClientFactory must run before any
 * content or blame call, because it creates the pool. Revision strings in keys are changelist
 * numbers.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.AnnotateCallBack;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.perforce.client.P4ClientFactory;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.perforce.client.P4Process;
import com.evbevex.fisheye.perforce.client.P4Visitor;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.perforce.db.P4RevInfoDAO;
import com.evbevex.fisheye.perforce.db.P4StringTables;
import com.evbevex.fisheye.perforce.search.P4RecentChangesSearcher;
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
import com.evbevex.fisheye.util.SortedMultiMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.commons.pool.impl.GenericObjectPool;

public class P4Cache extends RepositoryCache {
    /**
     * Stays null until setClientFactory runs; until then allocateClient cannot borrow and reports
     * a DbException.
     */
    private GenericObjectPool clientPool;
    // our special string tables
    private P4StringTables p4StringTables;
    private final P4RepositoryInfo repositoryInfo;

    public P4Cache(P4RepositoryInfo repInfo) {
        this.repositoryInfo = repInfo;
    }

    /**
     * The superclass start must come first because it creates the database that getInfDb returns,
     * which the string tables are built over.
     */
    public void start() throws IOException, DbException {
        super.start();  // create the inf db
        p4StringTables = new P4StringTables(getInfDb()); // setup our string tables.
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return createDAO().getKey(revid);
    }

    /**
     * A new DAO is built on every call rather than kept, so p4StringTables must already have been
     * set by start().
     */
    public P4RevInfoDAO createDAO() {
        return new P4RevInfoDAO(getInfDb(), p4StringTables, getCommonStringTables(), repositoryInfo.isCaseSensitive(), repositoryInfo.getName());
    }

    public boolean isCaseSensitive() {
        return repositoryInfo.isCaseSensitive();
    }

    public boolean showAuthorLinecount() {
        return repositoryInfo.isStoreDiffs();
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() throws DbException {
        return createDAO().getCommonRevInfoDAO();
    }

    public String getRepositoryName() {
        return repositoryInfo.getName();
    }

    /**
     * A path counts as a file only when it has a latest revision (the DAO gives -1 for none) and
     * that revision's stored file type equals 1.
     */
    public boolean isFile(Path path) throws DbException {
        P4RevInfoDAO dao = createDAO();
        int revid = dao.getLatestPathRevid(path);
        return (revid != -1 && dao.getFileType(revid) == 1);
    }

    /**
     * Parses the key's revision as a changelist number, maps the path to its server path for that
     * changelist, and copies the client's output stream into out through a visitor. IOException
     * from the copy is wrapped in VisitorException to pass through the visitor interface. Client
     * failures are logged and rethrown as DbException.
     */
    public void getTextRevision(final RevInfoKey key, final OutputStream out, String kopt, String symrev) throws IOException, DbException {
        // The borrow sits outside the try, so a failed borrow hands nothing back; once a client is
        // borrowed, the finally block always returns it.
        P4Client client = allocateClient();
        try {
            long changeListId = Long.parseLong(key.getRev());
            String filePath = repositoryInfo.getServerPath(key.getPath(), changeListId);
            client.streamContent(filePath, changeListId, null, new P4Visitor.ProcessOutputVisitor() {
                public void visit(P4Process p4Process, InputStream is, String encoding) throws P4Visitor.VisitorException {
                    try {
                        IOHelper.copyStream(is, out);
                    } catch (IOException e) {
                        throw new P4Visitor.VisitorException(e);
                    } finally {
                        IOHelper.close(is);
                    }
                }
            });
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception loading P4 content for " + key, e);
            throw new DbException("P4 Client exception fetching content: " + e.getMessage(), e);
        } finally {
            returnClient(client);
        }
    }

    public void getTextRevision(RevInfoKey key, OutputStream out, String kopt) throws IOException, DbException {
        getTextRevision(key, out, kopt, null);
    }

    /**
     * Any failure to borrow, including the wait limit set in setClientFactory running out, is
     * rethrown as DbException naming the server.
     */
    private P4Client allocateClient() throws DbException {
        try {
            return (P4Client) clientPool.borrowObject();
        } catch (Exception e) {
            throw new DbException("Unable to allocate an P4 client for " + repositoryInfo.getServer(), e);
        }
    }

    /**
     * Accepts null and only logs a failed return, so a call from a finally block never replaces an
     * exception already in flight.
     */
    public void returnClient(P4Client client) {
        if (client != null) {
            try {
                clientPool.returnObject(client);
            } catch (Exception e) {
                Logs.APP_LOG.error("Exception returning client instance", e);
            }

        }
    }

    /**
     * Same streaming path as getTextRevision; a P4ClientException is logged and rethrown as
     * DbException.
     */
    public void getBinaryRevision(final RevInfoKey key, final OutputStream out) throws IOException, DbException {
        P4Client client = allocateClient();
        try {
            long changeListId = Long.parseLong(key.getRev());
            String filePath = repositoryInfo.getServerPath(key.getPath(), changeListId);
            client.streamContent(filePath, changeListId, null, new P4Visitor.ProcessOutputVisitor() {
                public void visit(P4Process p4Process, InputStream is, String encoding) throws P4Visitor.VisitorException {
                    try {
                        IOHelper.copyStream(is, out);
                    } catch (IOException e) {
                        throw new P4Visitor.VisitorException(e);
                    } finally {
                        IOHelper.close(is);
                    }
                }
            });
        } catch (P4ClientException e) {
            Logs.APP_LOG.error("Exception loading P4 content for " + key, e);
            throw new DbException("P4 Client exception fetching content: " + e.getMessage(), e);
        } finally {
            returnClient(client);
        }
    }

    /**
     * A unicode revision on a repository not flagged unicode decodes as UTF-16, and on a unicode
     * repository as UTF-8. A non-unicode revision always uses the repository's configured
     * encoding. The cast expects the loaded revision to be a P4RevInfo.
     */
    public Charset getTextEncoding(RevInfoKey rkey) throws DbException {
        P4RevInfo revInfo = (P4RevInfo) getFileRevision(rkey);
        Charset result;
        if (revInfo.isUnicode()) {
            if (!repositoryInfo.isUnicode()) {
                result = Charset.forName("UTF-16");
            } else
                result = Charset.forName("UTF-8");
        } else {
            result = Charset.forName(repositoryInfo.getEncoding());
        }
        return result;
    }

    public FileRevision getFileRevision(int revid) throws DbException {
        return createDAO().load(revid);
    }

    /**
     * Takes two steps with one DAO: the path plus the parsed changelist number give the internal
     * revid, which is then loaded.
     */
    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        P4RevInfoDAO dao = createDAO();
        int revid = dao.getRevId(rkey.getPath(), Long.parseLong(rkey.getRev()));
        return dao.load(revid);
    }

    /**
     * A non-numeric id such as "abc" returns null instead of throwing, and findRecentChangeSets
     * relies on that null to skip the id.
     */
    public ChangeSet getChangeSet(String csid) throws DbException {
        long rev;
        try {
            rev = Long.parseLong(csid);
        } catch (NumberFormatException e) {
            return null;
        }
        return createDAO().loadChangeSet(rev);
    }

    /**
     * The key's revision already is the changelist number, so it doubles as the change set id.
     */
    public String getChangeSetId(RevInfoKey rk) throws DbException {
        return rk.getRev();
    }

    /**
     * The search runs in a P4RecentChangesSearcher over the Lucene connection and the raw
     * database, and its IOException is wrapped as DbException.
     */
    public List<String> findRecentChangeSetIds(RecentChangesParams params) throws DbException {
        P4RevInfoDAO dao = createDAO();
        RecentChangesSearcher rcSearcher = new P4RecentChangesSearcher(getLuceneConnection(), getInfDb().get(), params, dao, isCaseSensitive());
        try {
            return rcSearcher.findRecentChangeSets();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Keeps the searcher's order and drops ids that load no change set, so the result can be
     * shorter than the id list.
     */
    public List<ChangeSet> findRecentChangeSets(RecentChangesParams params) throws DbException {
        List<String> ids = findRecentChangeSetIds(params);
        List<ChangeSet> results = new ArrayList<ChangeSet>();
        for (String id : ids) {
            ChangeSet cs = getChangeSet(id);
            if (cs != null) {
                results.add(cs);
            }
        }
        return results;
    }

    /**
     * Loads each revision named in the DAO's changelist-to-revid map and keys the history by
     * changelist number, so the history stays ordered by changelist.
     */
    public FileHistory getFileHistory(Path path, boolean physicalOnly) throws DbException {
        P4RevInfoDAO dao = createDAO();
        SortedMap<Long, Integer> csids = dao.getPathRevisions(path);

        SortedMultiMap<Long, FileRevision> history = new SortedMultiMap<Long, FileRevision>();
        for (Map.Entry<Long, Integer> entry : csids.entrySet()) {
            Long csid = entry.getKey();
            Integer revid = entry.getValue();

            FileRevision revision = dao.load(revid);
            history.add(csid, revision);
        }
        return new P4FileHistory(path, history);
    }

    /**
     * Without physicalOnly, SortedMapFileHistory.addFileAncestry walks the ancestry backwards from
     * a key built on the path's latest changelist.
     */
    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        if (physicalOnly) {
            return getFileHistory(path);
        } else {
            SortedMultiMap<Long, FileRevision> ancestry = new SortedMultiMap<Long, FileRevision>();
            // get the last revision of this path.
            long latestCsid = createDAO().getLatestPathChange(path);
            RevInfoKey key = new RevInfoKey(path, Long.toString(latestCsid));
            SortedMapFileHistory.addFileAncestry(this, ancestry, key, true, false);
            return new P4FileHistory(path, ancestry);
        }
    }

    public Blame getBlame(final RevInfoKey revInfoKey) throws DbException, IOException {
        // want revision info for this revision
        FileRevision revision = getFileHistory(revInfoKey.getPath()).getRevision(revInfoKey.getRev());
        if (revision == null) {
            throw new PathNotFoundException("File not found", revInfoKey);
        }
        if (!revision.isAnnotatable()) {
            throw new PathNotFoundException("File is not annotatable", revInfoKey);
        }
        // The client is borrowed only after both checks pass, so a missing or unannotatable
        // revision never takes a pool slot.
        P4Client client = allocateClient();
        try {
            long changeListId = Long.parseLong(revInfoKey.getRev());
            String fileSpec = repositoryInfo.getServerPath(revInfoKey.getPath(), changeListId);
            final List<Blame.BlameChunk> chunks = new ArrayList<Blame.BlameChunk>();
            // use the full history to look up the file revision for each annotated changelist
            final FileHistory history = getFullFileHistory(revInfoKey.getPath());
            final FileRevision firstRev = history.getRevision(history.getHead());

            AnnotateCallBack callback = new AnnotateCallBack() {
                // Zero-based index of the current line, advanced once per call whether the line
                // extends a chunk or starts one.
                private int lineNum = 0;
                // Starting at -1 means the first line with a non-negative changelist opens a chunk
                // before currentChunk is read.
                long currentRev = -1;
                Blame.BlameChunk currentChunk = null;


                public void singleLine(long revision, String line) {
                    // Consecutive lines from the same changelist are merged into one chunk. A
                    // chunk is capped at MAX_CHUNK_LENGTH (8000) lines, so a run of 8001 lines becomes two chunks.
                    if (currentRev == revision && currentChunk.getLength() < Blame.MAX_CHUNK_LENGTH) {
                        currentChunk.incLength(1);
                    } else {
                        FileRevision fileRev = history.getRevision(Long.toString(revision));
                        if (fileRev == null) {
                            // unknown revision: use a placeholder dated like the head revision
                            P4RevInfo placeHolder = new P4RevInfo(repositoryInfo.getName());
                            placeHolder.setRevision(Long.toString(revision));
                            if (firstRev != null) {
                                placeHolder.setDate(firstRev.getDate());
                            }
                            fileRev = placeHolder;
                        }
                        currentRev = revision;
                        currentChunk = new Blame.BlameChunk(fileRev, lineNum, lineNum);
                        chunks.add(currentChunk);
                    }
                    lineNum++;
                }

                public void continueLine(String line) {
                    // partial lines are ignored
                }
            };
            P4RevInfo revInfo = (P4RevInfo) revision;
            client.getBlame(fileSpec, changeListId, revInfo.isUnicode(), callback);
            return new Blame(chunks);
        } catch (RepositoryClientException e) {
            Logs.APP_LOG.error("Exception getting annotation for " + revInfoKey, e);
            throw new IOException("Exception getting annotation blame: " + e.getMessage());
        } finally {
            returnClient(client);
        }

    }

    public List<String> getSimilarChangeSetIds(String id) throws DbException {
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException {
        return Collections.emptyList();
    }

    public String getRepositoryType() {
        return "p4";
    }

    public String getImpliedBranch(Path path) {
        return null;
    }

    public AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical) {
        return CommonQuery3Helper.findRevisionsUnderDirQuery3(dir, repositoryInfo.isCaseSensitive());
    }

    /**
     * Up to 50 clients can be out at once and at most 3 are kept idle. When all 50 are out, a
     * borrower blocks for up to 20000 ms, after which the borrow fails and allocateClient throws
     * DbException.
     */
    public void setClientFactory(P4ClientFactory clientFactory) {
        clientPool = new GenericObjectPool(clientFactory);
        clientPool.setMaxActive(50);
        clientPool.setMaxIdle(3);
        clientPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        clientPool.setMaxWait(20000);
    }

    /**
     * Job lookups by name go straight to a new DAO.
     */
    public long getJobId(String jobName) throws DbException {
        return createDAO().findJobId(jobName);
    }

    public P4Job getJob(String jobName) throws DbException {
        return createDAO().loadJob(jobName);
    }

}
