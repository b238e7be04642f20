/*
 * Stores and reads file revisions in an InfinityDB item space. insertNew takes the next revid and
 * writes the revision's attributes as an entity-attribute-value record. It then writes the (path,
 * rev) index, the optional numeric-revision rows, one inversion row per searchable fact, the
 * subtree date ranges of every directory up to the root, and the branch head. load and the small
 * getters read that record back. getRevIdAtOrBefore and visitDirectoryTree scan the numeric rows,
 * so they find only revisions inserted while numericRevisions was true.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The revision store every repository type shares: each file revision is a RevInfo entity keyed by
 * its revid, found by (path, revision), and listed in the inversions the queries and the recent
 * changes walk read.
 */
public class CommonRevInfoDAO {

    /**
     * Called by visitDirectoryTree once for each file it finds alive at the asked change set.
     */
    public interface DirectoryTreeVisitor {
        void visit(long pathId, long changeSetId) throws DbException;
    }

    /**
     * Bits packed into A_FLAGS by insertNew and unpacked by load and isDead; each must stay a
     * distinct power of two, e.g. an added binary file stores 1|2 = 3.
     */
    private static final int F_BINARY = 1;
    private static final int F_ADDED = 2;
    private static final int F_DEAD = 4;
    private static final int F_COPY = 8;
    private static final int F_MOVE = 16;
    private static final int F_MODIFY = 32;

    /** (entity, path, branch, revid): the head revision of a path on a branch */
    private static final _EntityClass E_HEADS = new _EntityClass(30);
    /** (entity, path, revision number, revid), kept when revisions are numbers */
    private static final _EntityClass E_PATH_NUMREV = new _EntityClass(31);

    private final InfinityDbHandle dbh;
    private final CommonStringTables stringTables;
    /**
     * When true, insertNew parses every revision string with Long.parseLong, which throws
     * NumberFormatException for a non-numeric revision.
     */
    private final boolean numericRevisions;
    /**
     * Decides how pathKey builds index keys; reads only find rows written with the same setting.
     */
    private final boolean caseSensitive;
    private final CommonDirInfoDAO dirDao;

    public CommonRevInfoDAO(InfinityDbHandle dbh, CommonStringTables stringTables, boolean numericRevisions, boolean caseSensitive) {
        this.dbh = dbh;
        this.stringTables = stringTables;
        this.numericRevisions = numericRevisions;
        this.caseSensitive = caseSensitive;
        // The directory DAO shares this handle, string tables and case setting, so its keys agree
        // with the rows written here.
        this.dirDao = new CommonDirInfoDAO(dbh, stringTables, caseSensitive);
    }

    /**
     * All index and inversion rows use this form of the path, while the A_PATH attribute keeps
     * path.getPath() as given.
     */
    private String pathKey(Path path) {
        return path.getPath(caseSensitive);
    }

    /**
     * Each call opens a new cursor on the RevInfo record keyed by revid in the handle's current
     * item space.
     */
    private EavEntityCu makeEav(int revid) throws DbException {
        return new EavEntityCu(dbh.get(), CommonSchema.RevInfo.ENTITY, revid);
    }

    /**
     * Looks up the (pathKey, rev) value in the I_PATH_REV index and returns the revid held in the
     * primary key, or -1 when none is found.
     */
    public int getRevId(RevInfoKey key) throws DbException {
        try {
            _Cu val = _Cu.alloc().append(pathKey(key.getPath())).append(key.getRev());
            _Cu pk = _Cu.alloc();
            boolean found = CommonSchema.RevInfoIndexes.I_PATH_REV.nextInIndex(dbh.get(), val, pk);
            return found ? (int) pk.longAt(0) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public boolean exists(RevInfoKey key) throws DbException {
        return getRevId(key) != -1;
    }

    public boolean exists(int revid) throws DbException {
        try {
            return makeEav(revid).exists();
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Returns null when the record has no path; insertNew always writes A_PATH, so null marks a
     * revid with no stored revision.
     */
    public RevInfoKey getKey(int revid) throws DbException {
        try {
            EavEntityCu ecu = makeEav(revid);
            String path = ecu.getString(CommonSchema.RevInfo.A_PATH, null);
            if (path == null) {
                return null;
            }
            return new RevInfoKey(new Path(path), ecu.getString(CommonSchema.RevInfo.A_REV, null));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public String getBranchOf(int revid) throws DbException {
        try {
            return makeEav(revid).getString(CommonSchema.RevInfo.A_BRANCH, null);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Defaults to 1 when no file type is stored, the same default load uses.
     */
    public int getFileType(int revid) throws DbException {
        try {
            return makeEav(revid).getInt(CommonSchema.RevInfo.A_FILETYPE, 1);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public int getLineCount(int revid) throws DbException {
        try {
            return makeEav(revid).getInt(CommonSchema.RevInfo.A_LINECOUNT, 0);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Tests only the F_DEAD bit, so a record without flags counts as alive.
     */
    public boolean isDead(int revid) throws DbException {
        try {
            return (makeEav(revid).getInt(CommonSchema.RevInfo.A_FLAGS, 0) & F_DEAD) != 0;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Fills info from the stored revision.
     */
    public void load(int revid, CommonFileRevision info) throws DbException {
        // Copies every stored attribute into info, using the same defaults as the single getters,
        // and turns stored revid references into RevInfoKeys through getKey.
        try {
            EavEntityCu ecu = makeEav(revid);
            info.setRevID(revid);
            info.setPath(new Path(ecu.getString(CommonSchema.RevInfo.A_PATH, "")));
            info.setRevision(ecu.getString(CommonSchema.RevInfo.A_REV, null));
            info.setAuthor(ecu.getString(CommonSchema.RevInfo.A_AUTHOR, null));
            long commentId = ecu.getLong(CommonSchema.RevInfo.A_COMMENTID, -1);
            // The comment text lives in the shared comment table; -1 means no comment id was
            // stored.
            info.setComment(commentId == -1 ? null : stringTables.commentDB.get(commentId));
            info.setBranch(ecu.getString(CommonSchema.RevInfo.A_BRANCH, null));
            info.setTrunkLike(ecu.getBoolean(CommonSchema.RevInfo.A_TRUNKLIKE, false));
            info.setDate(ecu.getLong(CommonSchema.RevInfo.A_DATE, 0));
            info.setDateEnd(ecu.getLong(CommonSchema.RevInfo.A_DATE_END, 0));
            int flags = ecu.getInt(CommonSchema.RevInfo.A_FLAGS, 0);
            info.setBinary((flags & F_BINARY) != 0);
            info.setAdded((flags & F_ADDED) != 0);
            info.setDead((flags & F_DEAD) != 0);
            info.setCopy((flags & F_COPY) != 0);
            info.setMove((flags & F_MOVE) != 0);
            info.setModify((flags & F_MODIFY) != 0);
            info.setLineCount(ecu.getInt(CommonSchema.RevInfo.A_LINECOUNT, 0));
            info.setLinesAdded(ecu.getInt(CommonSchema.RevInfo.A_LINES_ADDED, 0));
            info.setLinesRemoved(ecu.getInt(CommonSchema.RevInfo.A_LINES_REMOVED, 0));
            info.setFileType(ecu.getInt(CommonSchema.RevInfo.A_FILETYPE, 1));

            _Cu val = _Cu.alloc();
            // The ancestor value holds the ancestor's revid, then the link type, as insertNew
            // writes it. Depending on that type, the ancestor also becomes the copy source or the
            // move source, or neither.
            if (ecu.getValue(CommonSchema.RevInfo.A_ANCESTOR, val)) {
                AncestorLink link = AncestorLink.fromCu(val, 0);
                info.setAncestorLink(link);
                // getKey gives null when the ancestor record has no path, so the ancestor and
                // source may be set to null.
                RevInfoKey ancestor = getKey(link.getRevid());
                info.setAncestor(ancestor);
                if (link.isCopy()) {
                    info.setCopySource(ancestor);
                } else if (link.isMove()) {
                    info.setMoveSource(ancestor);
                }
            }
            List<String> tags = new ArrayList<String>();
            // Tags are stored as tag-table ids and turned back into names in stored order.
            LongList tagIds = ecu.getLongs(CommonSchema.RevInfo.A_TAG);
            for (int i = 0; i < tagIds.size(); i++) {
                tags.add(stringTables.tagDB.get(tagIds.getLong(i)));
            }
            info.setTags(tags);
            info.setBranches(ecu.getStrings(CommonSchema.RevInfo.A_BRANCHPOINT));
            // Copy destinations are stored as revids, so each becomes a key through its own record
            // lookup.
            LongList copies = ecu.getLongs(CommonSchema.RevInfo.A_COPY_DEST);
            for (int i = 0; i < copies.size(); i++) {
                info.addCopyDestination(getKey((int) copies.getLong(i)));
            }
            // -1 means no move destination was recorded.
            long moveDest = ecu.getLong(CommonSchema.RevInfo.A_MOVE_DEST, -1);
            if (moveDest != -1) {
                info.setMoveDest(getKey((int) moveDest));
            }
            info.setReviewIds(ecu.getInts(CommonSchema.RevInfo.A_REVIEW));
            info.setTmpDiffAddedFile(ecu.getString(CommonSchema.RevInfo.A_TMPDIFF_ADDED, null));
            info.setTmpDiffRemovedFile(ecu.getString(CommonSchema.RevInfo.A_TMPDIFF_REMOVED, null));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Stores a new revision and returns its revid. With storeDiffs the temporary diff text files
     * are remembered for the indexer.
     */
    public int insertNew(FileRevision ri, AncestorLink ancestorLink, boolean storeDiffs) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            // The new revid is one above the highest RevInfo key, or 0 in an empty store.
            int revid = nextRevId(db);
            EavEntityCu ecu = makeEav(revid);
            ecu.createPK();
            Path path = ri.getPath();
            String key = pathKey(path);
            ecu.updateString(CommonSchema.RevInfo.A_PATH, path.getPath());
            ecu.updateString(CommonSchema.RevInfo.A_REV, ri.getRevision());
            ecu.updateString(CommonSchema.RevInfo.A_AUTHOR, ri.getAuthor());
            ecu.updateString(CommonSchema.RevInfo.A_BRANCH, ri.getBranch());
            ecu.updateBoolean(CommonSchema.RevInfo.A_TRUNKLIKE, ri.isTrunkLike());
            ecu.updateLong(CommonSchema.RevInfo.A_DATE, ri.getDate());
            ecu.updateLong(CommonSchema.RevInfo.A_DATE_END, ri.getDateEnd());
            // e.g. an added, modified text file gives 2|32 = 34.
            int flags = (ri.isBinary() ? F_BINARY : 0) | (ri.isAdded() ? F_ADDED : 0) | (ri.isDead() ? F_DEAD : 0)
                    | (ri.isCopy() ? F_COPY : 0) | (ri.isMove() ? F_MOVE : 0) | (ri.isModify() ? F_MODIFY : 0);
            ecu.updateInt(CommonSchema.RevInfo.A_FLAGS, flags);
            ecu.updateInt(CommonSchema.RevInfo.A_LINECOUNT, ri.getLineCount());
            ecu.updateInt(CommonSchema.RevInfo.A_LINES_ADDED, ri.getLinesAdded());
            ecu.updateInt(CommonSchema.RevInfo.A_LINES_REMOVED, ri.getLinesRemoved());
            ecu.updateInt(CommonSchema.RevInfo.A_FILETYPE, ri.getFileType());
            // The text is stored once in the comment table; the record keeps its id, and an
            // inversion row maps that id back to this revid.
            if (ri.getComment() != null) {
                long commentId = stringTables.commentDB.add(ri.getComment());
                ecu.updateLong(CommonSchema.RevInfo.A_COMMENTID, commentId);
                insertInversion(db, CommonSchema.E_COMMENT_ID_TO_REVID, _Cu.alloc().append(commentId), revid);
            }
            // A revid of -1 in the link means no ancestor. A copy ancestor gains this revid in its
            // copy destinations, skipping duplicates, while a move ancestor has its single move
            // destination replaced.
            if (ancestorLink != null && ancestorLink.getRevid() != -1) {
                ecu.updateValue(CommonSchema.RevInfo.A_ANCESTOR, _Cu.alloc().append(ancestorLink.getRevid()).append(ancestorLink.getType()));
                EavEntityCu ancestor = makeEav(ancestorLink.getRevid());
                if (ancestorLink.isCopy()) {
                    ancestor.addNoDupLong(CommonSchema.RevInfo.A_COPY_DEST, revid);
                } else if (ancestorLink.isMove()) {
                    ancestor.updateLong(CommonSchema.RevInfo.A_MOVE_DEST, revid);
                }
            }
            // Without storeDiffs the temporary diff attributes are not written, so load returns
            // null for them.
            if (storeDiffs) {
                File added = ri.getTmpDiffAddedFile();
                File removed = ri.getTmpDiffRemovedFile();
                ecu.updateString(CommonSchema.RevInfo.A_TMPDIFF_ADDED, added == null ? null : added.getPath());
                ecu.updateString(CommonSchema.RevInfo.A_TMPDIFF_REMOVED, removed == null ? null : removed.getPath());
            }

            // Writes the (pathKey, revision) to revid index that getRevId and exists read.
            CommonSchema.RevInfoIndexes.I_PATH_REV.update(db, _Cu.alloc().append(revid), _Cu.alloc().append(key).append(ri.getRevision()));
            if (numericRevisions) {
                // Row (E_PATH_NUMREV, pathKey, number, revid), ordered by number within a path;
                // getRevIdAtOrBefore steps backwards through it.
                db.insert(_Cu.alloc().append(E_PATH_NUMREV).append(key).append(Long.parseLong(ri.getRevision())).append(revid));
            }
            if (ri.getAuthor() != null) {
                // Authors are lower-cased with the US locale, so the inversion groups an author's
                // revisions whatever their case.
                insertInversion(db, CommonSchema.E_AUTHOR_TO_REVID, _Cu.alloc().append(ri.getAuthor().toLowerCase(java.util.Locale.US)), revid);
            }
            if (ri.getBranch() != null) {
                insertInversion(db, CommonSchema.E_MOD_ON_BRANCH_TO_REVID, _Cu.alloc().append(ri.getBranch()), revid);
            }
            // Every revision gets a date row; the added and deleted inversions carry no value,
            // only the revid.
            insertInversion(db, CommonSchema.E_DATE_TO_REVID, _Cu.alloc().append(ri.getDate()), revid);
            if (ri.isAdded()) {
                insertInversion(db, CommonSchema.E_ISADDED_TO_REVID, _Cu.alloc(), revid);
            }
            if (ri.isDead()) {
                insertInversion(db, CommonSchema.E_ISDELETED_TO_REVID, _Cu.alloc(), revid);
            }
            // The path row serves exact-file queries; the dir row below is written for the direct
            // parent only.
            insertInversion(db, CommonSchema.E_PATH_TO_REVID, _Cu.alloc().append(key), revid);
            Path dir = path.getParent();
            insertInversion(db, CommonSchema.E_DIR_TO_REVID, _Cu.alloc().append(pathKey(dir)), revid);
            dirDao.addFileToParent(path);
            // Walks from the parent directory up to the root. For each directory it adds an
            // under-dir row, registers the directory with its parent and widens the subtree date
            // range. For a file two directories deep it visits the parent, the grandparent and
            // then the root. The loop stops only when isRoot returns true.
            for (Path d = dir; ; d = d.getParent()) {
                insertInversion(db, CommonSchema.E_UNDER_DIR_TO_REVID, _Cu.alloc().append(pathKey(d)), revid);
                dirDao.addDirToParent(d);
                // The DirInfo record is keyed by the id pathDB.add returns for the directory key.
                EavEntityCu dirEav = new EavEntityCu(db, CommonSchema.DirInfo.ENTITY, stringTables.pathDB.add(pathKey(d)));
                dirEav.createPK();
                MinMaxLongRange range = dirEav.getMinMaxLongRange(CommonSchema.DirInfo.A_SUBTREE_DATERANGE, new MinMaxLongRange());
                // The range is written back only when add returns true.
                if (range.add(ri.getDate())) {
                    dirEav.updateMinMaxLongRange(CommonSchema.DirInfo.A_SUBTREE_DATERANGE, range);
                }
                if (d.isRoot()) {
                    break;
                }
            }
            // A null branch is tracked as the empty branch name for heads.
            updateHead(db, key, ri.getBranch() == null ? "" : ri.getBranch(), revid, ri.getDate());
            return revid;
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * db.last positions cu on the last key under the RevInfo prefix, and the long right after the
     * prefix is the highest revid.
     */
    private static int nextRevId(_ItemSpace db) throws IOException {
        _Cu cu = _Cu.alloc().append(CommonSchema.RevInfo.ENTITY);
        int pl = cu.length();
        int revid = db.last(cu, pl) ? (int) cu.longAt(pl) + 1 : 0;
        cu.dispose();
        return revid;
    }

    /**
     * Inversion rows are whole keys (entity, value, revid) with nothing stored beside them, so
     * insert and delete both take the full tuple.
     */
    private static void insertInversion(_ItemSpace db, _EntityClass entity, _Cu value, int revid) throws IOException {
        _Cu cu = _Cu.alloc().append(entity).append(value).append(revid);
        db.insert(cu);
        cu.dispose();
    }

    private static void deleteInversion(_ItemSpace db, _EntityClass entity, _Cu value, int revid) throws IOException {
        _Cu cu = _Cu.alloc().append(entity).append(value).append(revid);
        db.delete(cu);
        cu.dispose();
    }

    /**
     * The newest revision of a path on a branch is its head there.
     */
    private void updateHead(_ItemSpace db, String key, String branch, int revid, long date) throws IOException, DbException {
        // Holds at most one row per (path, branch), with the head's revid after the prefix.
        _Cu cu = _Cu.alloc().append(E_HEADS).append(key).append(branch);
        int pl = cu.length();
        // The current head stays when it is dated later than the incoming revision; on equal dates
        // the new one wins, e.g. an old head dated 100 is replaced by one dated 100 but not by one
        // dated 90.
        if (db.first(cu, pl)) {
            int old = (int) cu.longAt(pl);
            if (makeEav(old).getLong(CommonSchema.RevInfo.A_DATE, 0) > date) {
                cu.dispose();
                return;
            }
            // The old head leaves both this row and the any-branch head set, so each path and
            // branch keeps one head in each.
            db.delete(cu);
            deleteInversion(db, CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), old);
        }
        // Cuts cu back to the prefix, dropping any revid db.first appended, before the new revid
        // is appended.
        cu.setLength(pl);
        db.insert(cu.append(revid));
        cu.dispose();
        insertInversion(db, CommonSchema.E_HEAD_IN_ANY_BRANCH_REVIDS, _Cu.alloc(), revid);
    }

    /**
     * A null list does nothing; branch names already stored on the record are not added again.
     */
    public void addBranchpoints(int revid, AncestorLink ancestorLink, List<String> branches) throws DbException {
        if (branches == null) {
            return;
        }
        try {
            EavEntityCu ecu = makeEav(revid);
            List<String> existing = ecu.getStrings(CommonSchema.RevInfo.A_BRANCHPOINT);
            for (String branch : branches) {
                if (!existing.contains(branch)) {
                    ecu.addString(CommonSchema.RevInfo.A_BRANCHPOINT, branch);
                }
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Tag names become tag-table ids, and addNoDupLong keeps each id only once per revision.
     */
    public void updateTagData(int revid, List<String> tags) throws DbException {
        if (tags == null) {
            return;
        }
        try {
            EavEntityCu ecu = makeEav(revid);
            for (String tag : tags) {
                ecu.addNoDupLong(CommonSchema.RevInfo.A_TAG, stringTables.tagDB.add(tag));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Writes the change set id both as an attribute and into the I_CSID index.
     */
    public void updateCSID(int revid, String csid) throws DbException {
        try {
            EavEntityCu ecu = makeEav(revid);
            ecu.updateString(CommonSchema.RevInfo.A_CSID, csid);
            ecu.updateStringIndex(CommonSchema.RevInfoIndexes.I_CSID, csid);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Throws DbException when the (path, rev) pair is not indexed; a null file is written as a
     * null path string.
     */
    public void updateTmpDiffAddedFile(RevInfoKey key, File file) throws DbException {
        int revid = getRevId(key);
        if (revid == -1) {
            throw new DbException("revision not found: " + key);
        }
        try {
            makeEav(revid).updateString(CommonSchema.RevInfo.A_TMPDIFF_ADDED, file == null ? null : file.getPath());
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Removes both the added and the removed temporary diff attributes.
     */
    public void deleteTmpDiffAddedFiles(int revid) throws DbException {
        try {
            EavEntityCu ecu = makeEav(revid);
            ecu.deleteValues(CommonSchema.RevInfo.A_TMPDIFF_ADDED);
            ecu.deleteValues(CommonSchema.RevInfo.A_TMPDIFF_REMOVED);
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    /**
     * Union of review ids across the given revids; repeats collapse in the set, and an empty list
     * gives an empty set.
     */
    public Set<Integer> getReviewsForRevids(IntList revids) throws DbException {
        Set<Integer> result = new HashSet<Integer>();
        try {
            for (int i = 0; i < revids.size(); i++) {
                result.addAll(makeEav(revids.getInt(i)).getInts(CommonSchema.RevInfo.A_REVIEW));
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
        return result;
    }

    /**
     * The revid of the newest revision of the path numbered at or below changeSetId, or -1. Needs
     * numeric revisions.
     */
    public int getRevIdAtOrBefore(Path path, long changeSetId) throws DbException {
        // Seeks just past (path, changeSetId) and steps back with prev inside the path prefix,
        // landing on the highest number at or below changeSetId. For example, with rows numbered
        // 5, 9 and 12 and changeSetId 10, it lands on 9, and with changeSetId 3 it finds nothing.
        _Cu cu = _Cu.alloc().append(E_PATH_NUMREV).append(pathKey(path));
        try {
            int pl = cu.length();
            cu.append(changeSetId).appendInfinity();
            // skipLong moves past the revision number, so the long read after it is the revid.
            return dbh.get().prev(cu, pl) ? (int) cu.longAt(cu.skipLong(pl)) : -1;
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // cu is disposed whether the lookup returns or throws.
            cu.dispose();
        }
    }

    /**
     * Visits every file at or under dir that is alive at changeSetId, with the path's id in the
     * path table and the revision number of its newest revision then. Needs numeric revisions.
     */
    public void visitDirectoryTree(Path dir, long changeSetId, DirectoryTreeVisitor visitor) throws DbException {
        // First collects the distinct, sorted path strings of every revision recorded under dir.
        // Then, for each path, it takes the newest revision at or before changeSetId and skips the
        // path if there is none or that revision is dead.
        TreeSet<String> paths = new TreeSet<String>();
        try {
            _ItemSpace db = dbh.get();
            _Cu cu = _Cu.alloc().append(CommonSchema.E_UNDER_DIR_TO_REVID).append(pathKey(dir));
            int pl = cu.length();
            while (db.next(cu, pl)) {
                RevInfoKey key = getKey((int) cu.longAt(pl));
                if (key != null) {
                    paths.add(key.getPath().getPath());
                }
            }
            cu.dispose();
        } catch (IOException e) {
            throw new DbException(e);
        }
        // dir's own path is checked too, and it is visited only if it has numeric rows of its own.
        paths.add(dir.getPath());
        for (String p : paths) {
            Path path = new Path(p);
            int revid = getRevIdAtOrBefore(path, changeSetId);
            if (revid != -1 && !isDead(revid)) {
                RevInfoKey key = getKey(revid);
                // The path id comes from pathDB.add, and the stored revision string is parsed back
                // into its number.
                visitor.visit(stringTables.pathDB.add(p), Long.parseLong(key.getRev()));
            }
        }
    }

    /**
     * Returns null when the path table has no string for pathId.
     */
    public Path getPath(long pathId) throws DbException {
        String p = stringTables.pathDB.get(pathId);
        return p == null ? null : new Path(p);
    }
}
