/*
 * Read side of the CVS cache: it implements BaseRevisionCache on top of a revision-info store and
 * a Lucene-backed RepositoryIndex. Path listings, revision lookups, histories, changesets and
 * similarity searches are answered from those two objects. File contents, blame and parsed RCS
 * histories come from the CvsRepository itself. Changeset ids travel as strings and are parsed
 * into CvsCSID, and an id that does not parse gives null or an empty list.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.BaseRevisionCache;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cvsrep.Annotator;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.KeywordExpansion;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.Revision;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CachedCvsRepository extends BaseRevisionCache {
    private final RevisionInfoCache mDB;
    private final RepositoryIndex mIndex;

    /**
     * Defaults to 1. The engine replaces it with the serial read from cache.properties right after
     * construction.
     */
    private long cacheSerialNumber = 1;
    private final CvsRepository repository;

    public CachedCvsRepository(RevisionInfoCache DB, LuceneConnection index,
                               CvsRepository rep, boolean contentIndexingEnabled) {
        mDB = DB;
        // isCaseSensitive() reads mDB, so mDB must be assigned before this line.
        mIndex = new RepositoryIndex(index, DB, contentIndexingEnabled, isCaseSensitive());
        repository = rep;
        // utilDAO is not declared in this class, so the superclass owns it.
        utilDAO = new CommonUtilDAO(mDB.getInfDb(), mDB.getCommonStringTables());
    }

    public long getCacheSerialNumber() {
        return cacheSerialNumber;
    }

    public void setCacheSerialNumber(long cacheSerialNumber) {
        this.cacheSerialNumber = cacheSerialNumber;
    }

    public RepositoryIndex getIndex() {
        return mIndex;
    }

    public String getRepositoryName() {
        return repository.getName();
    }

    public Path[] listFiles(Path dir) throws DbException {
        return mDB.listFiles(dir);
    }

    public Path[] listDirs(Path dir) throws DbException {
        return mDB.listDirs(dir);
    }

    public boolean isFile(Path path) throws DbException {
        return mDB.isFile(path);
    }

    public boolean isDir(Path path) throws DbException {
        // The root counts as a directory without a store lookup.
        return path.isRoot() || mDB.isDir(path);
    }


    public List<String> findRecentChangeSetIds(RecentChangesParams params) throws DbException {
        return mIndex.findRecentChangeSetIds(params);
    }


    @SuppressWarnings({"unchecked"})
    public List findRecentChangeSets(RecentChangesParams params) throws DbException {
        long t0 = System.currentTimeMillis();
        List<String> ids = findRecentChangeSetIds(params);
        long t1 = System.currentTimeMillis();
        Logs.PERF_LOG.info("recent changesets in " + (t1 - t0) + "ms (" + ids.size() + " results)");

        List<ChangeSet> results = new ArrayList<ChangeSet>(ids.size());
        for (String id : ids) {
            // An id that CvsCSID.parse rejects adds a null entry to the result.
            ChangeSet cs = getChangeSet(id); // LazyChangeSet
            results.add(cs);
        }
        return results;
    }


    public FileRevision getRevisionInfo(RevInfoKey key) throws DbException {
        return mDB.findRevInfo(key);
    }

    public FileRevision getRevisionInfo(int revid) throws DbException {
        return mDB.findRevInfo(revid);
    }

    public FileRevision getFileRevision(int revid) throws DbException {
        return getRevisionInfo(revid);
    }

    public FileRevision getFileRevision(RevInfoKey rkey) throws DbException {
        return getRevisionInfo(rkey);
    }

    public FileHistory getFileHistory(Path lpath, boolean physicalOnly) throws DbException {
        // physicalOnly is not used, so both flag values give the same history from the store.
        return mDB.findFileHistory(lpath);
    }

    public FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException {
        // Delegates to the single-argument getFileHistory, which is not defined in this class.
        return getFileHistory(path);
    }

    /**
     * Parses the RCS file for its revision tree and combines it with the cached history. I/O and
     * parse failures are both wrapped in DbException.
     */
    public Blame getBlame(RevInfoKey rk) throws DbException {
        RcsFileHistoryFactory.Result hr;
        try {
            hr = repository.getFileHistory(rk.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        } catch (RCSParser.ParseException e) {
            throw new DbException(e);
        }
        FileHistory hist = getFileHistory(rk.getPath());
        Annotator ann = new Annotator(hist, hr.getTree());
        // Annotates as of the revision named in the key.
        ann.annotate(new Revision(rk.getRev()));
        return new Blame(ann.getChunks());
    }

    public String getRepositoryType() {
        return "cvs";
    }

    public ChangeSet getChangeSet(String csid) throws DbException {
        CvsCSID id = CvsCSID.parse(csid);
        // A string that does not parse gives null, unlike the CvsCSID overload below.
        return id == null ? null : getChangeSet(id);

    }

    public String getChangeSetId(RevInfoKey rk) throws DbException {
        CvsCSID id = mDB.getChangeSetId(rk);
        return id == null ? null : id.toString();
    }


    public long getLastModifiedDate() throws DbException {
        return mDB.getLastModified();
    }

    public void touchLastModifiedDate() throws DbException {
        mDB.touch();
    }

    public ChangeSet getChangeSet(CvsCSID csid) throws DbException {
        // A null id gives an empty LazyChangeSet rather than null.
        if (csid == null) {
            return new LazyChangeSet(null, new IntArrayList(1), mDB);
        }
        IntList revids = mDB.getChangeSet(csid);
        return new LazyChangeSet(csid, revids, mDB);
    }

    /**
     * @return always null for cvs
     */
    public String getImpliedBranch(Path path) {
        return null;
    }


    public AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical) {
        // findLogical is not used, and the query depends only on the directory and case
        // sensitivity.
        return CommonQuery3Helper.findRevisionsUnderDirQuery3(dir, isCaseSensitive());
    }

    public List<String> getSimilarChangeSetIds(String csid) throws DbException {
        CvsCSID id = CvsCSID.parse(csid);
        // Unparseable ids give an empty list instead of an exception.
        if (id != null) {
            return mDB.getSimilarChangeSetIds(id);
        }
        return Collections.emptyList();
    }

    public List<String> findSimilarPartialChangeSetIds(String partialIdStr) throws DbException {
        PartialCvsCSID partialId = PartialCvsCSID.parse(partialIdStr);
        if (partialId != null) {
            return mIndex.findSimilarPartialChangeSetIds(partialId);
        }
        return Collections.emptyList();
    }


    public Charset getTextEncoding(RevInfoKey key) {
        // The key is not used: one charset serves every file in the repository.
        return repository.getCharset();
    }


    public void getTextRevision(RevInfoKey key, OutputStream aOut, String kopt, String symrev)
            throws IOException, DbException {
        try {
            // Looked up first, so an unknown revision raises DbException before the repository is
            // read.
            CvsRevInfo info = mDB.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }
            // k stays null when no keyword option is given.
            KeywordExpansion k = kopt == null ? null : KeywordExpansion.parse(kopt);
            // The revision info and symrev supply the values used for keyword expansion.
            KeywordExpansion.KeywordExpansionInfo ki = info.makeKeywordExpansionInfo(symrev);
            repository.getTextRevision(info.getPath(), info.getCvsRevision(), ki, aOut, k);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting text revision", e);
            // Logged with its stack trace first, because the IOException that follows carries only
            // the message.
            throw new IOException(e.getMessage());
        }
    }

    public void getBinaryRevision(RevInfoKey key, OutputStream aOut) throws IOException, DbException {
        try {
            CvsRevInfo info = mDB.findRevInfo(key);
            if (info == null) {
                throw new DbException("revision not found: " + key);
            }
            repository.getBinaryRevision(info.getPath(), info.getCvsRevision(), aOut);
        } catch (RCSParser.ParseException e) {
            Logs.APP_LOG.warn("problem getting binary revision", e);
            throw new IOException(e.getMessage());
        }
    }

    public File getFilesystemFileForPath(Path path) throws FileNotFoundException {
        return repository.getFilesystemFileForPath(path);
    }


    public InfinityDbHandle getInfDb() {
        return mDB.getInfDb();
    }

    @Override
    public CommonStringTables getCommonStringTables() {
        return mDB.getCommonStringTables();
    }

    @Override
    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return mDB.getCommonRevInfoDAO();
    }


    public boolean isCaseSensitive() {
        // Reports what the store was configured with. The engine sets true.
        return mDB.isCaseSensitive();
    }

    public boolean showAuthorLinecount() {
        return true;
    }


    /**
     * Unlike getBlame, this passes IOException and ParseException through unwrapped.
     */
    public RcsFileHistoryFactory.Result getFileHistoryResult(Path path) throws IOException, RCSParser.ParseException {
        return this.repository.getFileHistory(path);
    }
}
