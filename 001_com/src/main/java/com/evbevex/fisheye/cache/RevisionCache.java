package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Read access to one repository's cached revisions, change sets, histories and contents.
 */
public interface RevisionCache {

    interface CacheListener {
        void cacheUpdated();
    }

    String getRepositoryName();

    String getRepositoryType();

    boolean isCaseSensitive();

    boolean showAuthorLinecount();

    long getCacheSerialNumber();

    long getLastModifiedDate() throws DbException;

    boolean isQuicksearchReslurped() throws DbException;

    InfinityDbHandle getInfDb();

    Path[] listFiles(Path dir) throws DbException;

    Path[] listDirs(Path dir) throws DbException;

    boolean isFile(Path path) throws DbException;

    boolean isDir(Path path) throws DbException;

    DirInfo findDirInfo(Path path) throws DbException;

    FileRevision getFileRevision(int revid) throws DbException;

    FileRevision getFileRevision(RevInfoKey key) throws DbException;

    /**
     * The newest revision at or under the path, null when there is none.
     */
    FileRevision getLatestFileRevision(Path path) throws DbException;

    ChangeSet getChangeSet(String csid) throws DbException;

    List<String> findRecentChangeSetIds(RecentChangesParams params) throws DbException;

    List<ChangeSet> findRecentChangeSets(RecentChangesParams params) throws DbException;

    List<String> getSimilarChangeSetIds(String csid) throws DbException;

    List<String> findSimilarPartialChangeSetIds(String partialId) throws DbException;

    /**
     * Revisions at or under the path dated from start up to, not including, end that also match
     * the constraint, if one is given.
     */
    int countRevisions(Path path, long start, long end, Query3 constraint) throws DbException;

    List<String> findAuthors(Path path) throws DbException;

    List<String> findBranches(Path path) throws DbException;

    FileHistory getFileHistory(Path path) throws DbException;

    FileHistory getFileHistory(Path path, boolean physicalOnly) throws DbException;

    FileHistory getFullFileHistory(Path path) throws DbException;

    FileHistory getFullFileHistory(Path path, boolean physicalOnly) throws DbException;

    /**
     * The newest revision on the same branch of the same file, the revision itself when there is
     * none newer.
     */
    int findLastSuccessor(int revid) throws DbException;

    /**
     * Whether revision a comes before revision b: by date, then by revid.
     */
    boolean isBefore(int a, int b) throws DbException;

    boolean isAfter(int a, int b) throws DbException;

    Blame getBlame(RevInfoKey key) throws DbException, IOException;

    Charset getTextEncoding(RevInfoKey key) throws DbException;

    void getTextRevision(RevInfoKey key, OutputStream out, String kopt, String symrev) throws IOException, DbException;

    void getBinaryRevision(RevInfoKey key, OutputStream out) throws IOException, DbException;

    String getImpliedBranch(Path path);
}
