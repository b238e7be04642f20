/*
 * Stores Subversion revisions in InfinityDB on top of the shared RevInfo entity kept by
 * CommonRevInfoDAO, plus svn-specific index tables keyed by changeset id (the svn revision
 * number), path id and revid. insertNew writes the common record first and then the svn tables.
 * loadRevision reads them back into an SvnRevInfo. The lookup methods walk the (pathId, csid,
 * revid) table with cursor prev/next to find the newest change of a path at or before a revision.
 * Revision properties, tag copies and edits to comment, author and date keep their inverted index
 * tables in step with the entity values.
 */
package com.evbevex.fisheye.svn.db;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.fisheye.svn.SvnChangeSet;
import com.evbevex.fisheye.svn.SvnLogicalPathMatcher;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.tigris.subversion.javahl.PropertyData;

/**
 * Subversion revisions: the shared RevInfo entity (revision = svn revision number) plus the
 * changeset and path tables, the svn properties of each revision, the revision properties of each
 * changeset and the revisions copied into tags.
 */
public class SvnRevInfoDAO {

    /** (entity, csid, revid) */
    private static final _EntityClass E_CSID_REVID = new _EntityClass(1400);
    /** (entity, pathid, csid, revid) */
    private static final _EntityClass E_PATHID_CSID_REVID = new _EntityClass(1401);
    /** (entity, revid, pathid) */
    private static final _EntityClass E_REVID_PATHID = new _EntityClass(1402);
    /** (entity, revid, name, value) */
    private static final _EntityClass E_SVN_PROPS = new _EntityClass(1403);
    /** (entity, csid, name, value) */
    private static final _EntityClass E_REV_PROPS = new _EntityClass(1404);
    /** (entity, tag, logical path, csid, tagged revid) */
    private static final _EntityClass E_TAG_REVS = new _EntityClass(1405);
    /** (entity, revid, index, from, to, fromCount, toCount) */
    private static final _EntityClass E_HUNKS = new _EntityClass(1406);

    /**
     * The database handle; every query reads the current item space through dbh.get().
     */
    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    private final SvnLogicalPathMatcher pathMatcher;
    /**
     * Decides how paths are turned into keys; both inserts and lookups must use the same setting,
     * which pathKey() ensures.
     */
    private final boolean caseSensitive;
    private final String repositoryName;
    private final CommonRevInfoDAO commonDao;
    private final CommonDirInfoDAO dirDao;

    public SvnRevInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, SvnLogicalPathMatcher pathMatcher, boolean caseSensitive, String repositoryName) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.pathMatcher = pathMatcher;
        this.caseSensitive = caseSensitive;
        this.repositoryName = repositoryName;
        // The common DAO shares the string tables and case setting, so path and comment ids agree
        // between the common and svn tables.
        this.commonDao = new CommonRevInfoDAO(dbh, stringTables, true, caseSensitive);
        this.dirDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return commonDao;
    }

    /**
     * Every path-table read and write goes through this, so a path is always keyed by the same
     * string for this repository's case setting.
     */
    private String pathKey(Path path) {
        return path.getPath(caseSensitive);
    }

    /**
     * Only looks up the id, never adds one. Callers treat -1 as an unknown path and return empty
     * or -1 results.
     */
    private long findPathId(Path path) throws DbException {
        return stringTables.pathDB.find(pathKey(path));
    }

    /**
     * An entity cursor on one RevInfo record, used to read and rewrite single attributes of revid.
     */
    private EavEntityCu makeEav(int revid) throws DbException {
        return new EavEntityCu(dbh.get(), CommonSchema.RevInfo.ENTITY, revid);
    }

    /**
     * Returns the new revid. The svn tables are written only after the common record exists,
     * because they all key on that revid.
     */
    public int insertNew(SvnRevInfo revInfo, AncestorLink ancestor, boolean storeDiffs) throws DbException {
        int revid = commonDao.insertNew(revInfo, ancestor, storeDiffs);
        long csid = revInfo.getSvnRevision();
        // Also records the svn revision as the changeset id string in the common entity.
        commonDao.updateCSID(revid, Long.toString(csid));
        try {
            _ItemSpace db = dbh.get();
            // add() rather than find(), so a first revision of a new path creates its path id.
            long pathId = stringTables.pathDB.add(pathKey(revInfo.getPath()));
            // Three index entries: csid to revid for changeset lookups, pathId then csid to revid
            // for path history, and revid to pathId for finding paths from revids.
            InfinityDbUtil.insert(db, _Cu.alloc().append(E_CSID_REVID).append(csid).append(revid));
            InfinityDbUtil.insert(db, _Cu.alloc().append(E_PATHID_CSID_REVID).append(pathId).append(csid).append(revid));
            InfinityDbUtil.insert(db, _Cu.alloc().append(E_REVID_PATHID).append(revid).append(pathId));
            // Each non-null svn property becomes its own key (revid, name, value), read back by
            // loadSvnProperties.
            for (Map.Entry<String, String> property : revInfo.getProperties().entrySet()) {
                if (property.getValue() != null) {
                    InfinityDbUtil.insert(db, _Cu.alloc().append(E_SVN_PROPS).append(revid).append(property.getKey()).append(property.getValue()));
                }
            }
            if (revInfo.getFileType() == FileRevision.TYPE_DIR) {
                // a directory is listed as one even while it holds no files
                dirDao.addDirToParent(revInfo.getPath());
                // Creates the primary key of the DirInfo entity under the path id, so the
                // directory exists there as well.
                new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, pathId).createPK();
            }
            List<Hunk> hunks = revInfo.getHunks();
            // The list index i is stored in the key, so hunks come back in the order they were
            // given; a null hunk list writes nothing.
            for (int i = 0; hunks != null && i < hunks.size(); i++) {
                Hunk hunk = hunks.get(i);
                InfinityDbUtil.insert(db, _Cu.alloc().append(E_HUNKS).append(revid).append(i)
                        .append(hunk.getFrom()).append(hunk.getTo()).append(hunk.getFromCount()).append(hunk.getToCount()));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return revid;
    }

    /**
     * The stored revision with its svn properties, null for -1 or an unknown revid.
     */
    public SvnRevInfo loadRevision(int revid) throws DbException {
        // The -1 check avoids asking the common DAO about the "none" revid that lookups in this
        // class return.
        if (revid == -1 || !commonDao.exists(revid)) {
            return null;
        }
        SvnRevInfo info = new SvnRevInfo(repositoryName);
        commonDao.load(revid, info);
        // The common record holds the revision as a string; parsing it restores the numeric svn
        // revision, and setSVNRevision writes the same string back.
        info.setSVNRevision(Long.parseLong(info.getRevision()));
        info.setProperties(loadSvnProperties(revid));
        try {
            List<Hunk> hunks = new ArrayList<Hunk>();
            // Hunk keys are (revid, index, from, to, fromCount, toCount); pl ends after the revid,
            // so the loop visits only this revision's hunks in index order.
            _Cu cu = _Cu.alloc().append(E_HUNKS).append(revid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                // skipLong(pl) skips the index, so off is where the from value starts. Each
                // following skipLong moves to the next field.
                int off = cu.skipLong(pl);
                int to = cu.skipLong(off);
                int fromCount = cu.skipLong(to);
                int toCount = cu.skipLong(fromCount);
                hunks.add(new Hunk((int) cu.longAt(off), (int) cu.longAt(to), (int) cu.longAt(fromCount), (int) cu.longAt(toCount)));
            }
            cu.dispose();
            // Hunks are set only when some were stored, so a revision without them keeps whatever
            // the common load left.
            if (!hunks.isEmpty()) {
                info.setHunks(hunks);
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return info;
    }

    public Map<String, String> loadSvnProperties(int revid) throws DbException {
        Map<String, String> properties = new HashMap<String, String>();
        // Returns an empty map rather than failing for the "none" revid.
        if (revid == -1) {
            return properties;
        }
        try {
            _Cu cu = _Cu.alloc().append(E_SVN_PROPS).append(revid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                // The name starts at pl and the value follows it; skipString gives the value's
                // offset.
                properties.put(cu.stringAt(pl), cu.stringAt(InfinityDbUtil.skipString(cu, pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return properties;
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return commonDao.getKey(revid);
    }

    /**
     * The revid of the path's newest revision at or before the svn revision, or -1.
     */
    public int getRevId(Path path, long csid) throws DbException {
        // Two steps: find the newest csid at or before csid that touched the path, then fetch the
        // revid made in exactly that csid.
        long pathCsid = getLatestPathChangeUpto(path, csid);
        return pathCsid == -1 ? -1 : getPureRevId(path, pathCsid);
    }

    /**
     * The revid of the path's revision made in exactly this svn revision, or -1.
     */
    public int getPureRevId(Path path, long csid) throws DbException {
        // An unknown path has no revisions, so -1 is returned without touching the table.
        long pathId = findPathId(path);
        if (pathId == -1) {
            return -1;
        }
        try {
            _Cu cu = _Cu.alloc().append(E_PATHID_CSID_REVID).append(pathId).append(csid);
            int pl = cu.length();
            // first() within prefix (pathId, csid) yields the lowest revid stored for that path in
            // that revision; otherwise -1.
            int revid = dbh.get().first(cu, pl) ? (int) cu.longAt(pl) : -1;
            cu.dispose();
            return revid;
        } catch (IOException e) {
            throw new DbException(e);
        }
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

    public Path getPath(long pathId) throws DbException {
        return commonDao.getPath(pathId);
    }

    public Path getPhysicalPath(int pathId) throws DbException {
        return commonDao.getPath(pathId);
    }

    /**
     * The newest svn revision that changed the path, or -1.
     */
    public long getLatestPathChange(Path path) throws DbException {
        // Searches with the highest csid bound, so every stored change of the path qualifies.
        return getLatestPathChangeUpto(path, Long.MAX_VALUE - 1);
    }

    /**
     * The newest svn revision at or before csid that changed the path, or -1.
     */
    public long getLatestPathChangeUpto(Path path, long csid) throws DbException {
        long pathId = findPathId(path);
        if (pathId == -1) {
            return -1;
        }
        // The cursor is freed in the finally block, so it is released on both the return and the
        // exception path.
        _Cu cu = _Cu.alloc().append(E_PATHID_CSID_REVID).append(pathId);
        try {
            int pl = cu.length();
            // Positions the cursor just past every key (pathId, csid, revid). prev() within the
            // pathId prefix then lands on the greatest csid not above csid; for changes at 5, 9
            // and 14 and csid 10 it finds 9.
            cu.append(csid).appendInfinity();
            // If prev leaves the pathId prefix the path has no change that early, and -1 is
            // returned.
            return dbh.get().prev(cu, pl) ? cu.longAt(pl) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    /**
     * The svn revisions that changed the path, each with the revid made then.
     */
    public SortedMap<Long, Integer> getPathRevisions(Path path) throws DbException {
        // TreeMap keeps the result ordered by svn revision, oldest first.
        SortedMap<Long, Integer> result = new TreeMap<Long, Integer>();
        long pathId = findPathId(path);
        if (pathId == -1) {
            return result;
        }
        try {
            _Cu cu = _Cu.alloc().append(E_PATHID_CSID_REVID).append(pathId);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                // Key is (csid, revid) after the prefix. If one csid has several revids the later,
                // higher one wins in the map.
                result.put(cu.longAt(pl), (int) cu.longAt(cu.skipLong(pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    public void visitDirectoryTree(Path dir, long csid, CommonRevInfoDAO.DirectoryTreeVisitor visitor) throws DbException {
        commonDao.visitDirectoryTree(dir, csid, visitor);
    }

    public void addTag(int revid, String tag) throws DbException {
        // A -1 revid means nothing to tag, so the call is ignored.
        if (revid != -1) {
            commonDao.updateTagData(revid, Collections.singletonList(tag));
        }
    }

    /**
     * Records that the tag's copy of the source revision was made at csid, under the logical path
     * of the tagged path.
     */
    public void storeTagRevision(String tag, Path tagPath, long csid, Path sourcePath, long sourceCsid) throws DbException {
        // Uses the newest source revision at or before sourceCsid, since the copy source need not
        // have changed in exactly that revision. With no such revision nothing is stored.
        int sourceRevid = getRevId(sourcePath, sourceCsid);
        if (sourceRevid == -1) {
            return;
        }
        try {
            // Tags are recorded under the logical path of the tag copy, so getTaggedPathRevid is
            // queried by logical path, not by the physical path under the tag.
            Path logicalPath = pathMatcher.getLogicalPath(tagPath);
            InfinityDbUtil.insert(dbh.get(), _Cu.alloc().append(E_TAG_REVS).append(tag).append(pathKey(logicalPath)).append(csid).append(sourceRevid));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The revid the tag held for the logical path as of csid, or -1.
     */
    public int getTaggedPathRevid(Path logicalPath, String tag, long csid) throws DbException {
        // Key layout is (tag, logical path, csid, revid); the prefix fixes tag and path.
        _Cu cu = _Cu.alloc().append(E_TAG_REVS).append(tag).append(pathKey(logicalPath));
        try {
            int pl = cu.length();
            // As in getLatestPathChangeUpto, prev() from (csid, infinity) finds the last tag
            // record at or before csid. Records at 20 and 35 with csid 30 give the one at 20.
            cu.append(csid).appendInfinity();
            // skipLong(pl) steps over the stored csid to read the tagged revid; -1 when the tag
            // had no record for this path by then.
            return dbh.get().prev(cu, pl) ? (int) cu.longAt(cu.skipLong(pl)) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public void storeRevProps(long csid, PropertyData[] revProps) throws DbException {
        // A null array stores nothing; null-valued properties are skipped below too, matching
        // SvnRevInfo.
        if (revProps == null) {
            return;
        }
        for (PropertyData revProp : revProps) {
            if (revProp.getValue() != null) {
                updateRevisionProperty(csid, revProp.getName(), revProp.getValue());
            }
        }
    }

    public Map<String, String> loadRevProps(long csid) throws DbException {
        // TreeMap returns the properties sorted by name.
        Map<String, String> props = new TreeMap<String, String>();
        try {
            _Cu cu = _Cu.alloc().append(E_REV_PROPS).append(csid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                props.put(cu.stringAt(pl), cu.stringAt(InfinityDbUtil.skipString(cu, pl)));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return props;
    }

    public void updateRevisionProperty(long csid, String name, String value) throws DbException {
        try {
            // The update prefix ends at the name, so each property name holds one value and a new
            // value replaces the old one.
            _Cu cu = _Cu.alloc().append(E_REV_PROPS).append(csid).append(name);
            int pl = cu.length();
            cu.append(value);
            dbh.get().update(cu, pl);
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Removes the stored revision properties of csid that are not named in retainSet.
     */
    public void removePurgedRevProps(long csid, Set retainSet) throws DbException {
        // Loads the names first and deletes afterwards, so no cursor stays open over the table
        // while keys are removed.
        for (String name : loadRevProps(csid).keySet()) {
            if (!retainSet.contains(name)) {
                try {
                    _Cu cu = _Cu.alloc().append(E_REV_PROPS).append(csid).append(name);
                    // Deleting the subspace under (csid, name) removes the value whatever it is.
                    dbh.get().deleteSubspace(cu, cu.length());
                    cu.dispose();
                } catch (IOException e) {
                    throw new DbException(e);
                }
            }
        }
    }

    private int getExistingRevid(RevInfoKey key) throws DbException {
        int revid = commonDao.getRevId(key);
        // The update methods below need an existing record, so an unknown key fails with a
        // DbException rather than writing to revid -1.
        if (revid == -1) {
            throw new DbException("revision not found: " + key);
        }
        return revid;
    }

    /**
     * Keeps an inverted index (value, revid) in step with an attribute. It removes the old entry,
     * adds the new one and frees both cursors. oldValue must already carry entity and old value,
     * while newValue carries only the new value because the entity is prepended here.
     */
    private void replaceInversion(_EntityClass entity, _Cu oldValue, _Cu newValue, int revid) throws IOException, DbException {
        _ItemSpace db = dbh.get();
        if (oldValue != null) {
            // append(revid) completes the full old key (entity, old value, revid) before deleting
            // it.
            db.delete(oldValue.append(revid));
        }
        InfinityDbUtil.insert(db, _Cu.alloc().append(entity).append(newValue).append(revid));
        if (oldValue != null) {
            oldValue.dispose();
        }
        newValue.dispose();
    }

    public void updateRevisionComment(RevInfoKey key, String comment) throws DbException {
        int revid = getExistingRevid(key);
        try {
            EavEntityCu ecu = makeEav(revid);
            // -1 marks a revision with no comment id yet; then there is no old index entry to
            // remove.
            long oldId = ecu.getLong(CommonSchema.RevInfo.A_COMMENTID, -1);
            // The comment text is interned in the comment string table; the entity and index hold
            // only its id.
            long commentId = stringTables.commentDB.add(comment);
            ecu.updateLong(CommonSchema.RevInfo.A_COMMENTID, commentId);
            // The old key needs the entity prefix, but the new one does not; replaceInversion adds
            // it.
            replaceInversion(CommonSchema.E_COMMENT_ID_TO_REVID,
                    oldId == -1 ? null : _Cu.alloc().append(CommonSchema.E_COMMENT_ID_TO_REVID).append(oldId),
                    _Cu.alloc().append(commentId), revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateRevisionAuthor(RevInfoKey key, String author) throws DbException {
        int revid = getExistingRevid(key);
        try {
            EavEntityCu ecu = makeEav(revid);
            // A null old author means no previous index entry.
            String old = ecu.getString(CommonSchema.RevInfo.A_AUTHOR, null);
            ecu.updateString(CommonSchema.RevInfo.A_AUTHOR, author);
            // Both old and new authors are lower-cased with Locale.US so the index matches the
            // stored form and lookups ignore case independently of the default locale.
            replaceInversion(CommonSchema.E_AUTHOR_TO_REVID,
                    old == null ? null : _Cu.alloc().append(CommonSchema.E_AUTHOR_TO_REVID).append(old.toLowerCase(Locale.US)),
                    _Cu.alloc().append(author.toLowerCase(Locale.US)), revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void updateRevisionDate(RevInfoKey key, long date) throws DbException {
        int revid = getExistingRevid(key);
        try {
            EavEntityCu ecu = makeEav(revid);
            // A missing date reads as 0, so the delete below targets (0, revid) in that case.
            long old = ecu.getLong(CommonSchema.RevInfo.A_DATE, 0);
            ecu.updateLong(CommonSchema.RevInfo.A_DATE, date);
            replaceInversion(CommonSchema.E_DATE_TO_REVID,
                    _Cu.alloc().append(CommonSchema.E_DATE_TO_REVID).append(old),
                    _Cu.alloc().append(date), revid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * The svn revisions from start to end, both included, that have revisions in the cache.
     */
    public LongSet getChangesets(long start, long end) throws DbException {
        // A hash set, so the caller gets no ordering of the svn revisions.
        LongSet result = new LongOpenHashSet();
        try {
            _Cu cu = _Cu.alloc().append(E_CSID_REVID);
            int pl = cu.length();
            // Starts the scan at start. Keys for start itself have more components and sort after
            // this cursor, so next() still finds them.
            cu.append(start);
            while (dbh.get().next(cu, pl)) {
                long csid = cu.longAt(pl);
                // Keys are ordered by csid, so the first csid past end ends the scan.
                if (csid > end) {
                    break;
                }
                result.add(csid);
                // Jumps past every remaining revid of the same csid. With keys (5,12), (5,13),
                // (8,14) and end 7, it adds 5, then skips straight to 8 and stops.
                cu.setLength(pl);
                cu.append(csid).appendInfinity();
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * Delegates the range walk over the csid table to InfinityDbUtil, yielding revids rather than
     * csids.
     */
    public SortedIntSet getRevidsInChangeSetRange(long startRevision, long endRevision) throws DbException {
        return InfinityDbUtil.getRevidsInRange(dbh.get(), E_CSID_REVID, startRevision, endRevision);
    }

    /**
     * Adds to revids every revid recorded for the path in the (pathId, csid, revid) table.
     */
    public void addPathRevIds(SegmentedIntSet revids, int pathId) throws DbException {
        InfinityDbUtil.addPathRevIds(dbh.get(), E_PATHID_CSID_REVID, revids, pathId);
    }

    /**
     * Maps a set of revids to their path ids through the revid-to-pathId table.
     */
    public SortedIntSet getPhysicalPaths(SortedIntSet revids) throws DbException {
        return InfinityDbUtil.getPaths(dbh.get(), E_REVID_PATHID, revids);
    }

    /**
     * The changeset of an svn revision, null when the cache holds no revision of it.
     */
    public ChangeSet loadChangeSet(long csid, String repositoryName) throws DbException {
        IntList revids = new IntArrayList();
        try {
            // Gathers every revid of this svn revision in ascending order.
            _Cu cu = _Cu.alloc().append(E_CSID_REVID).append(csid);
            int pl = cu.length();
            while (dbh.get().next(cu, pl)) {
                revids.add((int) cu.longAt(pl));
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        // No stored revision for csid means the changeset is unknown to the cache.
        if (revids.isEmpty()) {
            return null;
        }
        // The changeset keeps this DAO, so it can load its revisions later from the collected
        // revids.
        SvnChangeSet cs = new SvnChangeSet(this);
        cs.init(revids);
        return cs;
    }
}
