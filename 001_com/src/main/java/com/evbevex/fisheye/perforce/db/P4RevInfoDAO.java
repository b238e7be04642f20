/*
 * Stores Perforce revisions in the database. The shared revision record goes through
 * CommonRevInfoDAO, with the change list number as its revision string. On that record this class
 * adds the file size, file revision, unicode flag and p4 file type, plus index entries from change
 * list to revid, path to change list, path and file revision to revid, revid to path, and both
 * ways between revid and job. insertNew writes all of these and load reads them back. The path
 * lookups return -1 or an empty result for a path never stored. The class also keeps label update
 * times, job fields and branch update times keyed by name.
 */
package com.evbevex.fisheye.perforce.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.perforce.client.P4Job;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.RevidChangeSet;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Perforce revisions: the shared RevInfo entity (revision = change list number) plus the file
 * revision, size, type and fixes, and the change list, path, label time, job and branch tables.
 */
public class P4RevInfoDAO {

    /**
     * Extra attributes on the shared RevInfo entity. When one is absent, load falls back to 0, 0,
     * false and null.
     */
    private static final _Attribute A_FILESIZE = new _Attribute(0x1200);
    private static final _Attribute A_FILEREV = new _Attribute(0x1201);
    private static final _Attribute A_UNICODE = new _Attribute(0x1202);
    private static final _Attribute A_P4FILETYPE = new _Attribute(0x1203);

    private final InfinityDbHandle dbh;
    private final P4StringTables p4StringTables;
    private final CommonStringTables stringTables;
    /**
     * Decides the path string used both when adding and when finding path ids, so lookups must use
     * the same setting as inserts.
     */
    private final boolean caseSensitive;
    private final String repositoryName;
    private final CommonRevInfoDAO commonDao;
    private final CommonDirInfoDAO dirDao;

    public P4RevInfoDAO(InfinityDbHandle dbh, P4StringTables p4StringTables, CommonStringTables stringTables, boolean caseSensitive, String repositoryName) {
        this.dbh = dbh;
        this.p4StringTables = p4StringTables;
        this.stringTables = stringTables;
        this.caseSensitive = caseSensitive;
        this.repositoryName = repositoryName;
        this.commonDao = new CommonRevInfoDAO(dbh, stringTables, true, caseSensitive);
        this.dirDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return commonDao;
    }

    /**
     * A view on one revid's RevInfo entity. It reads dbh.get() on every call.
     */
    private EavEntityCu makeEav(int revid) throws DbException {
        return new EavEntityCu(dbh.get(), CommonSchema.RevInfo.ENTITY, revid);
    }

    /**
     * Returns -1 for a path never added. Callers test for that before building index keys.
     */
    private long findPathId(Path path) throws DbException {
        return stringTables.pathDB.find(path.getPath(caseSensitive));
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return commonDao.getKey(revid);
    }

    /**
     * The revision string is the decimal change list number, for example 1234 becomes "1234". This
     * is the same form that insertNew writes through updateCSID and P4RevInfo.setP4ChangeSetId.
     */
    public int getRevId(Path path, long csid) throws DbException {
        return commonDao.getRevId(new RevInfoKey(path, Long.toString(csid)));
    }

    public int getFileType(int revid) throws DbException {
        return commonDao.getFileType(revid);
    }

    public int getLineCount(int revid) throws DbException {
        return commonDao.getLineCount(revid);
    }

    public boolean isDeleted(int revid) throws DbException {
        return commonDao.isDead(revid);
    }

    public String getBranch(int revid) throws DbException {
        return commonDao.getBranchOf(revid);
    }

    public Path getPath(int pathId) throws DbException {
        return commonDao.getPath(pathId);
    }

    /**
     * The common insert runs first because every later entry is keyed by the revid it returns.
     * pathDB.add gives the path's id and is what makes findPathId succeed for this path later.
     * Each index entry serves a reader here. Change list to revid serves loadChangeSet and the
     * range query. Path to change list serves getLatestPathChange and getPathRevisions. Path, file
     * revision and revid serve getRevIdByFileRev and addPathRevIds. Revid to path serves getPaths.
     */
    public int insertNew(P4RevInfo revInfo, AncestorLink ancestor, boolean storeDiffs) throws DbException {
        int revid = commonDao.insertNew(revInfo, ancestor, storeDiffs);
        commonDao.updateCSID(revid, Long.toString(revInfo.getP4ChangeSetId()));
        try {
            _ItemSpace db = dbh.get();
            EavEntityCu ecu = makeEav(revid);
            ecu.updateLong(A_FILESIZE, revInfo.getFileSize());
            ecu.updateInt(A_FILEREV, revInfo.getFileRev());
            ecu.updateBoolean(A_UNICODE, revInfo.isUnicode());
            // The file type is written only when set, so load returns null for it otherwise.
            if (revInfo.getP4FileType() != null) {
                ecu.updateString(A_P4FILETYPE, revInfo.getP4FileType());
            }
            long csid = revInfo.getP4ChangeSetId();
            long pathId = stringTables.pathDB.add(revInfo.getPath().getPath(caseSensitive));
            InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_CHANGESETID_REVID).append(csid).append(revid));
            InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_PATHID_CHANGESETID).append(pathId).append(csid));
            InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_PATHID_FILEREV_REVID).append(pathId).append(revInfo.getFileRev()).append(revid));
            InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_REVID_TO_PATHID).append(revid).append(pathId));
            // Each job is stored in both directions, so load can list a revision's jobs and the
            // job id can lead back to its revisions. jobsDB.add yields the job's id.
            for (String jobName : revInfo.getFixes()) {
                long jobId = p4StringTables.jobsDB.add(jobName);
                InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_REVID_TO_JOBID).append(revid).append(jobId));
                InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.I_JOBID_TO_REVID).append(jobId).append(revid));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return revid;
    }

    public P4RevInfo load(int revid) throws DbException {
        // -1 is the not-found value returned by the lookups above, so their result can be passed
        // straight in.
        if (revid == -1 || !commonDao.exists(revid)) {
            return null;
        }
        P4RevInfo info = new P4RevInfo(repositoryName);
        commonDao.load(revid, info);
        try {
            EavEntityCu ecu = makeEav(revid);
            // Turns the revision string back into the change list number. A revision string that
            // is not a number throws NumberFormatException.
            info.setP4ChangeSetId(Long.parseLong(info.getRevision()));
            info.setFileSize(ecu.getLong(A_FILESIZE, 0));
            info.setFileRev(ecu.getInt(A_FILEREV, 0));
            info.setUnicode(ecu.getBoolean(A_UNICODE, false));
            info.setP4FileType(ecu.getString(A_P4FILETYPE, null));
            // Walks the entries under revid's job prefix. The long after the prefix length is a
            // job id, which jobsDB turns back into a name. addFix drops repeats.
            _Cu cu = _Cu.alloc().append(P4Schema.I_REVID_TO_JOBID).append(revid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                info.addFix(p4StringTables.jobsDB.get(cu.longAt(pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return info;
    }

    /**
     * The revid of the given file revision (#n) of the path, or -1.
     */
    public int getRevIdByFileRev(Path path, int fileRev) throws DbException {
        long pathId = findPathId(path);
        if (pathId == -1) {
            return -1;
        }
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.I_PATHID_FILEREV_REVID).append(pathId).append(fileRev);
            int pl = cu.length();
            // Takes the first revid stored for that path and file revision, or -1 when there is
            // none.
            int revid = dbh.get().first(cu, pl) ? (int) cu.longAt(pl) : -1;
            cu.dispose();
            return revid;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The newest change list that touched the path, or -1.
     */
    public long getLatestPathChange(Path path) throws DbException {
        long pathId = findPathId(path);
        if (pathId == -1) {
            return -1;
        }
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.I_PATHID_CHANGESETID).append(pathId);
            int pl = cu.length();
            // Takes the last change list under the path's prefix, which this method reports as the
            // newest.
            long csid = dbh.get().last(cu, pl) ? cu.longAt(pl) : -1;
            cu.dispose();
            return csid;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public int getLatestPathRevid(Path path) throws DbException {
        long csid = getLatestPathChange(path);
        // -1 when the path is unknown or has no change list. Otherwise the revid of that change
        // list's revision of the path.
        return csid == -1 ? -1 : getRevId(path, csid);
    }

    /**
     * Keys are change list numbers in ascending order, each mapped to its revid through getRevId.
     * An unknown path gives an empty map, not null.
     */
    public SortedMap<Long, Integer> getPathRevisions(Path path) throws DbException {
        SortedMap<Long, Integer> result = new TreeMap<Long, Integer>();
        long pathId = findPathId(path);
        if (pathId == -1) {
            return result;
        }
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.I_PATHID_CHANGESETID).append(pathId);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                long csid = cu.longAt(pl);
                result.put(csid, getRevId(path, csid));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    public boolean existsDir(Path dir) throws DbException {
        return dirDao.exists(dir);
    }

    /**
     * Registers the directory with its parent and creates a DirInfo entity keyed by the
     * directory's path id.
     */
    public void createDir(Path dir) throws DbException {
        try {
            dirDao.addDirToParent(dir);
            new EavEntityCu(dbh.get(), CommonSchema.DirInfo.ENTITY, stringTables.pathDB.add(dir.getPath(caseSensitive))).createPK();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public DirInfo getDirInfo(Path dir) throws DbException {
        return dirDao.load(dir);
    }

    public void updateLineCount(RevInfoKey key, int lineCount, int linesAdded, int linesRemoved) throws DbException {
        // Unlike load, an unknown revision throws here rather than returning a not-found value.
        int revid = commonDao.getRevId(key);
        if (revid == -1) {
            throw new DbException("revision not found: " + key);
        }
        try {
            EavEntityCu ecu = makeEav(revid);
            ecu.updateInt(CommonSchema.RevInfo.A_LINECOUNT, lineCount);
            ecu.updateInt(CommonSchema.RevInfo.A_LINES_ADDED, linesAdded);
            ecu.updateInt(CommonSchema.RevInfo.A_LINES_REMOVED, linesRemoved);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Hunks are not kept by the shared revision store; the revision is only checked to exist.
     */
    public void addHunk(RevInfoKey key, Hunk hunk) throws DbException {
        if (commonDao.getRevId(key) == -1) {
            throw new DbException("revision not found: " + key);
        }
    }

    public long getTagUpdateTime(String tag) throws DbException {
        try {
            // Reads the time stored after the tag's name by setTagUpdateTime, or -1 if none was
            // set.
            _Cu cu = _Cu.alloc().append(P4Schema.E_TAG_TIME).append(tag);
            int pl = cu.length();
            long time = dbh.get().first(cu, pl) ? cu.longAt(pl) : -1;
            cu.dispose();
            return time;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setTagUpdateTime(String tag, long time) throws DbException {
        updateSingle(P4Schema.E_TAG_TIME, tag, time);
    }

    /**
     * The value is appended after the entity and name prefix, and that prefix length is passed to
     * update. getTagUpdateTime and loadBranchTimes read the value at that same position.
     */
    private void updateSingle(_EntityClass entity, String name, long value) throws DbException {
        try {
            _Cu cu = _Cu.alloc().append(entity).append(name);
            int pl = cu.length();
            cu.append(value);
            dbh.get().update(cu, pl);
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void addTag(int revid, String tag) throws DbException {
        // A -1 revid is ignored, so a failed lookup can be passed in without a check.
        if (revid != -1) {
            commonDao.updateTagData(revid, Collections.singletonList(tag));
        }
    }

    /**
     * Takes the tag off every revision that carries it.
     */
    public void removeTag(String tag) throws DbException {
        // A tag never added to tagDB is on no revision, so there is nothing to remove.
        long tagId = stringTables.tagDB.find(tag);
        if (tagId == -1) {
            return;
        }
        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY);
            int pl = cu.length();
            IntList revids = new IntArrayList();
            // First pass: walks every RevInfo entry and keeps the revids whose tag list holds the
            // tag. The same revid can be met more than once, and the contains check keeps each one
            // once. The deletes run in a second loop after the walk.
            while (db.next(cu, pl)) {
                int revid = (int) cu.longAt(pl);
                if (!revids.contains(revid) && makeEav(revid).getLongs(CommonSchema.RevInfo.A_TAG).contains(tagId)) {
                    revids.add(revid);
                }
            }
            cu.dispose();
            for (int i = 0; i < revids.size(); i++) {
                // Deletes only the entity, revid, A_TAG and tag id entry; the revision's other
                // tags stay.
                _Cu item = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY).append(revids.getInt(i)).append(CommonSchema.RevInfo.A_TAG).append(tagId);
                db.delete(item);
                item.dispose();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Uses the change list to revid index, so the range is in change list numbers.
     */
    public SortedIntSet getRevidsInChangeSetRange(long startRevision, long endRevision) throws DbException {
        return InfinityDbUtil.getRevidsInRange(dbh.get(), P4Schema.I_CHANGESETID_REVID, startRevision, endRevision);
    }

    public void addPathRevIds(SegmentedIntSet revids, int pathId) throws DbException {
        InfinityDbUtil.addPathRevIds(dbh.get(), P4Schema.I_PATHID_FILEREV_REVID, revids, pathId);
    }

    public SortedIntSet getPaths(SortedIntSet revids) throws DbException {
        return InfinityDbUtil.getPaths(dbh.get(), P4Schema.I_REVID_TO_PATHID, revids);
    }

    /**
     * Collects the revids stored under the change list and returns null when it has none. The
     * anonymous change set loads its revisions and keys through this DAO. Its review lookup uses
     * the same revid list, and init is called before it is returned.
     */
    public ChangeSet loadChangeSet(long csid) throws DbException {
        IntList revids = new IntArrayList();
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.I_CHANGESETID_REVID).append(csid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                revids.add((int) cu.longAt(pl));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        if (revids.isEmpty()) {
            return null;
        }
        RevidChangeSet cs = new RevidChangeSet() {
            protected CommonRevInfoDAO getCommonDAO() {
                return commonDao;
            }

            protected RevInfoKey getRevInfoKey(int revid) throws DbException {
                return getKey(revid);
            }

            protected FileRevision loadRevision(int revid) throws DbException {
                return load(revid);
            }

            public Set getReviewIds() throws DbException {
                return commonDao.getReviewsForRevids(revids);
            }
        };
        cs.init(revids);
        return cs;
    }

    /**
     * Stores the job's fields under its id, replacing those stored before.
     */
    public void updateJob(P4Job job) throws DbException {
        // jobsDB.add gives the job's id. All fields stored before are deleted first, so a field
        // dropped from the job does not survive. Each field is stored as job id, name, value. A
        // null value is stored as "" and loads back as "".
        long jobId = p4StringTables.jobsDB.add(job.getName());
        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(P4Schema.E_JOB_FIELDS).append(jobId);
            db.deleteSubspace(cu, cu.length());
            cu.dispose();
            for (Map.Entry<String, String> field : job.getFields().entrySet()) {
                InfinityDbUtil.insert(db, _Cu.alloc().append(P4Schema.E_JOB_FIELDS).append(jobId).append(field.getKey()).append(field.getValue() == null ? "" : field.getValue()));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public long findJobId(String jobName) throws DbException {
        return p4StringTables.jobsDB.find(jobName);
    }

    /**
     * Returns null for an unknown job name. A known job with no stored fields gives a job with an
     * empty field map.
     */
    public P4Job loadJob(String jobName) throws DbException {
        long jobId = findJobId(jobName);
        if (jobId == -1) {
            return null;
        }
        P4Job job = new P4Job(jobName);
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.E_JOB_FIELDS).append(jobId);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                String name = cu.stringAt(pl);
                // skipString gives the position just after the field name, where updateJob put the
                // value.
                job.setField(name, cu.stringAt(InfinityDbUtil.skipString(cu, pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return job;
    }

    /**
     * Adds every stored branch time to the caller's map. An entry already in the map for the same
     * name is overwritten.
     */
    public void loadBranchTimes(Map<String, Long> branchTimes) throws DbException {
        try {
            _Cu cu = _Cu.alloc().append(P4Schema.E_BRANCH_TIMES);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                String name = cu.stringAt(pl);
                branchTimes.put(name, cu.longAt(InfinityDbUtil.skipString(cu, pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateBranchTime(String branchName, long time) throws DbException {
        // Also records the name in the branch name table before storing its time.
        p4StringTables.branchNamesDB.add(branchName);
        updateSingle(P4Schema.E_BRANCH_TIMES, branchName, time);
    }
}
