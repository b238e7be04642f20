/*
 * Implements the parts of RevisionCache that run over the common schema, leaving the handle,
 * string tables, revision DAO and directory query to subclasses. The latest-revision and
 * index-value lookups intersect a query's item space with an index, walking one while probing the
 * other. The ordering helpers compare revisions by date, then by revision id. The remaining
 * methods read and write long properties through utilDAO, which a subclass must set before those
 * calls.
 */
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.query3.AndQuery3;
import com.evbevex.fisheye.infinitydb.query3.AnyLongRangeQuery3;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.CommonProperties;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonQuery3Helper;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.rep.impl.CommonUtilDAO;
import com.evbevex.obfuscate.idbkexg52._AndSpace;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;
import com.evbevex.obfuscate.idbkexg52._ItemSubspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the repository types' caches share: the lookups that run over the common schema, and the
 * scan and quicksearch properties kept through utilDAO.
 */
public abstract class BaseRevisionCache implements RevisionCache {
    protected CommonUtilDAO utilDAO;

    /**
     * Any cache update reported here stamps LAST_MODIFIED with the current time; a failure is
     * logged rather than thrown out of cacheUpdated.
     */
    private final CacheListener eventMulticaster = new CacheListener() {
        public void cacheUpdated() {
            try {
                touchLastModifiedDate();
            } catch (DbException e) {
                Logs.APP_LOG.warn("Unable to record cache update for " + getRepositoryName(), e);
            }
        }
    };

    public CacheListener getEventMulticaster() {
        return eventMulticaster;
    }

    public void touchLastModifiedDate() throws DbException {
        utilDAO.setLongProperty(CommonProperties.LAST_MODIFIED, System.currentTimeMillis());
    }

    public abstract InfinityDbHandle getInfDb();

    public abstract CommonStringTables getCommonStringTables();

    public abstract CommonRevInfoDAO getCommonRevInfoDAO() throws DbException;

    public abstract AndQuery3 findRevisionsUnderDirQuery3(Path dir, boolean findLogical);

    public FileHistory getFileHistory(Path path) throws DbException {
        return getFileHistory(path, false);
    }

    public FileHistory getFullFileHistory(Path path) throws DbException {
        return getFullFileHistory(path, false);
    }

    public DirInfo findDirInfo(Path path) throws DbException {
        return new CommonDirInfoDAO(getInfDb(), getCommonStringTables(), isCaseSensitive()).load(path);
    }

    /**
     * Walks the date index from the newest date back to the first revision at a file's path or
     * under a directory.
     */
    public FileRevision getLatestFileRevision(Path path) throws DbException {
        _ItemSpace db = getInfDb().get();
        // A file path matches revisions at that path; a directory path matches revisions anywhere
        // under it.
        AndQuery3 query = isFile(path) ? CommonQuery3Helper.findRevisionsAtPathQuery3(path, isCaseSensitive()) : findRevisionsUnderDirQuery3(path, true);
        _ItemSpace matches = query.asItemSpace(db, null);
        // Date index items are (class, date, revid), so walking back from the last item gives the
        // newest dates first.
        _Cu cu = _Cu.alloc().append(CommonSchema.E_DATE_TO_REVID);
        int pl = cu.length();
        _Cu revid = _Cu.alloc();
        try {
            boolean found = db.last(cu, pl);
            while (found) {
                // Copies the part after the date, the revision id, so it can be tested against the
                // matching set.
                revid.clear().append(cu, cu.skipLong(pl));
                if (matches.exists(revid)) {
                    return getFileRevision((int) revid.longAt(0));
                }
                found = db.prev(cu, pl);
            }
            // Null when no revision in the index matches.
            return null;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
            revid.dispose();
        }
    }

    public int countRevisions(Path path, long start, long end, Query3 constraint) throws DbException {
        AndQuery3 q = findRevisionsUnderDirQuery3(path, true);
        // Start is inclusive and end exclusive: start 100, end 200 counts dates 100 through 199.
        q.addClause(new AnyLongRangeQuery3(CommonSchema.E_DATE_TO_REVID, start, true, end, false));
        if (constraint != null) {
            q.addClause(constraint);
        }
        _ItemSpace revids = q.asItemSpace(getInfDb().get(), null);
        _Cu cu = _Cu.alloc();
        try {
            int n = 0;
            // Counts by stepping through every matching revid, so the cost grows with the number
            // of matches.
            while (revids.next(cu)) {
                n++;
            }
            return n;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public List<String> findAuthors(Path path) throws DbException {
        return findIndexValues(CommonSchema.E_AUTHOR_TO_REVID, path);
    }

    public List<String> findBranches(Path path) throws DbException {
        return findIndexValues(CommonSchema.E_MOD_ON_BRANCH_TO_REVID, path);
    }

    /**
     * The string values of an index, (index, value, revid), that hold a revision under the path.
     */
    private List<String> findIndexValues(_EntityClass index, Path path) throws DbException {
        _ItemSpace db = getInfDb().get();
        _ItemSpace under = findRevisionsUnderDirQuery3(path, true).asItemSpace(db, null);
        List<String> result = new ArrayList<String>();
        _Cu cu = _Cu.alloc().append(index);
        int pl = cu.length();
        _Cu probe = _Cu.alloc();
        try {
            // Items are (index, value, revid); each pass handles one distinct value.
            while (db.next(cu, pl)) {
                String value = cu.stringAt(pl);
                cu.setLength(pl);
                cu.append(value);
                _ItemSpace revids = new _ItemSubspace(db, cu);
                // Only whether the intersection has any member matters; probe receives the first
                // match and is otherwise unused.
                if (new _AndSpace().add(under).add(revids).next(probe.clear())) {
                    result.add(value);
                }
                // Appending infinity moves the cursor past every item with this value, so next
                // lands on the following value: with (alice, 3), (alice, 7), (bob, 2) the loop
                // visits alice, then bob.
                cu.appendInfinity();
            }
            return result;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
            probe.dispose();
        }
    }

    /**
     * Scans the whole history of the revision's path and keeps the latest revision on the same
     * branch, where two null branches count as equal; when none is later, the revision's own id is
     * returned.
     */
    public int findLastSuccessor(int revid) throws DbException {
        FileRevision rev = getFileRevision(revid);
        FileRevision last = rev;
        for (FileRevision r : getFileHistory(rev.getPath()).getRevisions()) {
            if (equal(r.getBranch(), rev.getBranch()) && isBefore(last, r)) {
                last = r;
            }
        }
        return last.getRevID();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isBefore(FileRevision a, FileRevision b) {
        // Ties on date fall to the revision id, so revisions with the same date and different ids
        // are still strictly ordered.
        return a.getDate() < b.getDate() || (a.getDate() == b.getDate() && a.getRevID() < b.getRevID());
    }

    public boolean isBefore(int a, int b) throws DbException {
        return isBefore(getFileRevision(a), getFileRevision(b));
    }

    public boolean isAfter(int a, int b) throws DbException {
        return isBefore(getFileRevision(b), getFileRevision(a));
    }

    public boolean isQuicksearchReslurped() throws DbException {
        // Stored as a long, 1 for true and 0 for false; an absent property reads as false.
        return utilDAO.getLongProperty(CommonProperties.QUICKSEARCH_RESLURPED, 0) == 1;
    }

    public void setQuicksearchReslurped(boolean reslurped) throws DbException {
        utilDAO.setLongProperty(CommonProperties.QUICKSEARCH_RESLURPED, reslurped ? 1 : 0);
    }

    public long getQuicksearchVersion() throws DbException {
        return utilDAO.getLongProperty(CommonProperties.QUICKSEARCH_VERSION, 0);
    }

    public void setQuicksearchVersion(long version) throws DbException {
        utilDAO.setLongProperty(CommonProperties.QUICKSEARCH_VERSION, version);
    }

    /**
     * The highest path id whose path is in the metadata index, -1 for none.
     */
    public long getLastIndexedPathId() throws DbException {
        return utilDAO.getLongProperty(CommonProperties.META_LASTPATHID, -1);
    }

    public long getLastIndexedTagId() throws DbException {
        return utilDAO.getLongProperty(CommonProperties.META_LASTTAGID, -1);
    }

    /**
     * Records that every path and tag known now is in the metadata index.
     */
    public void updateMetaLastScanned() throws DbException {
        // Stores the current last ids of the path and tag tables; resetMetaLastScanned puts both
        // back to -1, the value for none.
        utilDAO.setLongProperty(CommonProperties.META_LASTPATHID, getCommonStringTables().pathDB.getLastId());
        utilDAO.setLongProperty(CommonProperties.META_LASTTAGID, getCommonStringTables().tagDB.getLastId());
    }

    public void resetMetaLastScanned() throws DbException {
        utilDAO.setLongProperty(CommonProperties.META_LASTPATHID, -1);
        utilDAO.setLongProperty(CommonProperties.META_LASTTAGID, -1);
    }
}
