/*
 * Reads and writes per-revision CVS data in an InfinityDB item space, adding a state string, a
 * changeset id, a changeset-marker flag and a changeset to-do list to the common revision records
 * kept by CommonRevInfoDAO. update(RcsFileHistory) sorts a file's revisions by their CVS revision
 * values before inserting them, because each insert looks up its ancestor's revid, and it writes
 * the assigned revid back onto each revision object. New revisions also get a to-do entry keyed by
 * date, which updateChangeset removes when it stores the changeset id. getChangeSetRevids and
 * changesetContainsPath scan the changeset-id index, and directory listings are delegated to
 * CommonDirInfoDAO.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.cvsrep.cache.CvsCSID;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.rep.impl.CommonDirInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonRevInfoDAO;
import com.evbevex.fisheye.rep.impl.CommonSchema;
import com.evbevex.fisheye.rep.impl.CommonStringTables;
import com.evbevex.obfuscate.idbkexg52._Attachment;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._Inversion;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RevInfoEAV {
    /**
     * Pairs a revid with whether its revision was already stored.
     */
    static class AllocatedRevId {
        final boolean existing;
        final int revid;

        public AllocatedRevId(boolean existing, int revid) {
            this.existing = existing;
            this.revid = revid;
        }
    }

    private String repositoryName;
    public static final _EntityClass ENTITY = CommonSchema.RevInfo.ENTITY;

    public static final _EntityClass E_CSID_TO_REVID = EAV.E_CSID_TO_REVID;
    public static final _EntityClass E_ISCSMARKER_TO_REVID = EAV.E_ISCSMARKER_TO_REVID;
    public static final _EntityClass E_CSTODO_TO_REVID = EAV.E_CSTODO_TO_REVID;

    /**
     * Attribute ids under which values are written on the revision entity; existing databases are
     * read back correctly only while these values stay the same.
     */
    public static final _Attribute A_ISCSMARKER = new _Attribute(0x3EBL);
    public static final _Attribute A_REVID = new _Attribute(0x3ECL);
    public static final _Attribute A_STATE = new _Attribute(0x3EDL);
    public static final _Attribute A_CSTODO = new _Attribute(0x3EEL);

    /**
     * Used by setAsChangesetMarker through updateBooleanInversion to record the marker flag for a
     * revision.
     */
    public static final _Inversion INV_ISCSMARKER = new _Inversion(EAV.SCHEMA, ENTITY, A_ISCSMARKER, E_ISCSMARKER_TO_REVID, A_REVID);

    // changeset todo list: revisions not yet assigned to a changeset, keyed by date
    public static final _Attachment INV_CSTODO = new _Attachment(EAV.SCHEMA, E_CSTODO_TO_REVID, A_CSTODO);

    private final InfinityDbHandle dbh;
    private final CommonRevInfoDAO commonDao;
    private final CommonDirInfoDAO dirDao;

    public RevInfoEAV(String repositoryName, InfinityDbHandle dbh, CommonStringTables commonStringTables, boolean caseSensitive) {
        this.repositoryName = repositoryName;
        this.dbh = dbh;
        // Both DAOs share the caller's string tables and case-sensitivity flag, so path and string
        // lookups match those of the directory helper.
        this.commonDao = new CommonRevInfoDAO(dbh, commonStringTables, false, caseSensitive);
        this.dirDao = new CommonDirInfoDAO(dbh, commonStringTables, caseSensitive);
    }

    /**
     * Retrieves an existing revinfo from the db.
     *
     * @param key for the revision
     * @return the revinfo, or null if not available in the db
     * @throws IOException
     * @throws DbException
     */
    public CvsRevInfo load(RevInfoKey key) throws IOException, DbException {
        // A revid of -1 means no record exists for the key, and this is reported as null.
        int revid = commonDao.getRevId(key);
        if (revid == -1) {
            return null;
        }
        return load(revid, repositoryName);
    }

    /**
     * Fills the common record, then adds the state and changeset id stored on the revision entity,
     * each null when absent. Any DbException while loading is logged and turned into a null
     * result, the same as a missing revision, while an IOException still propagates. The
     * repositoryName parameter, not the field, labels the result.
     */
    public CvsRevInfo load(int revid, String repositoryName) throws IOException, DbException {
        if (!commonDao.exists(revid)) {
            return null;
        }

        CvsRevInfo info = new CvsRevInfo(repositoryName);
        try {
            commonDao.load(revid, info);
            EavEntityCu ecu = makeEav(revid);

            info.setState(ecu.getString(A_STATE, null));
            info.setChangeSetId(ecu.getString(CommonSchema.RevInfo.A_CSID, null));

        } catch (DbException e) {
            Logs.APP_LOG.warn(e);
            info = null;
        }

        return info;
    }

    /**
     * Stores the revisions of a file history, in ancestor order, followed by their tags.
     *
     * @param history to update
     * @throws IOException
     * @throws DbException
     */
    public void update(RcsFileHistory history) throws IOException, DbException {
        long t0 = System.currentTimeMillis();
        List<RcsRevisionInfo> revs = historyInAncestorOrder(history);
        for (RcsRevisionInfo r : revs) {
            update(r);
        }
        long t1 = System.currentTimeMillis();

        // Tags are written in a second pass, once every revision of the file has a revid.
        for (RcsRevisionInfo r : revs) {
            int revid = r.getRevID();
            commonDao.updateTagData(revid, r.getTags());
        }
        // The timing line is written at info level, but only when the performance log has debug
        // enabled.
        if (Logs.PERF_LOG.isDebugEnabled()) {
            long t2 = System.currentTimeMillis();
            Logs.PERF_LOG.info("updated " + history.getPath() + " in " + (t2 - t0) + "ms, including tags in " + (t2 - t1) + "ms");
        }
    }

    private ArrayList<RcsRevisionInfo> historyInAncestorOrder(RcsFileHistory history) {
        ArrayList<RcsRevisionInfo> l = new ArrayList<RcsRevisionInfo>(history.getRevisions());
        // The ordering comes from the CVS revision's own compareTo, and update relies on it so
        // that ancestors are stored before the revisions that point to them.
        Collections.sort(l, new Comparator<RcsRevisionInfo>() {
            public int compare(RcsRevisionInfo first, RcsRevisionInfo second) {
                return first.getCvsRevision().compareTo(second.getCvsRevision());
            }
        });
        return l;
    }

    /**
     * Returns whether the revision key was already stored. A new revision gets its common record
     * with the ancestor link, branch points, state and a to-do entry. An existing one only gains
     * any new branch points, keeping its state and to-do entry. In both cases the revid and the
     * newly-added flag are set on ri.
     */
    private boolean update(RcsRevisionInfo ri) throws IOException, DbException {
        _ItemSpace db = dbh.get();

        RevInfoKey rk = ri.getRevInfoKey();
        boolean existing = commonDao.exists(rk);
        AncestorLink ancestorLink = null;
        if (ri.getAncestor() != null) {
            // getRevId gives -1 for an unknown key (see load), so the ancestor must be stored
            // before this revision for the link to hold a real revid.
            int aid = commonDao.getRevId(ri.getAncestor().getRevInfoKey());
            ancestorLink = new AncestorLink(aid, ri.getAncestorType());
        }
        if (!existing) {
            // no stored revinfo yet: insert a new one
            int revid = commonDao.insertNew(ri, ancestorLink, true);

            ri.setRevID(revid);
            commonDao.addBranchpoints(revid, ancestorLink, ri.getBranches());

            // "insert" state db
            EavEntityCu ecu = makeEav(revid);
            ecu.updateString(A_STATE, ri.getState());

            // "insert" index by date/revid into changeset todo list
            INV_CSTODO.insert(db, _Cu.alloc().append(ri.getDate()), _Cu.alloc().append(revid));
        } else {
            // if the revinfo already existed, then we simply add any new branch points
            int revid = commonDao.getRevId(rk);
            ri.setRevID(revid);
            commonDao.addBranchpoints(revid, ancestorLink, ri.getBranches());
        }
        ri.setNewlyAdded(!existing);
        return existing;
    }

    public Path[] listFiles(Path dir) throws DbException {
        Collection<Path> paths = dirDao.listFiles(dir);
        return paths.toArray(new Path[paths.size()]);
    }

    public Path[] listDirs(Path dir) throws DbException {
        Collection<Path> paths = dirDao.listDirs(dir);
        return paths.toArray(new Path[paths.size()]);
    }

    /**
     * Stores the changeset id on the common record, then removes the revision's to-do entry using
     * its date and revid, so the revision no longer appears among those still waiting for a
     * changeset.
     */
    public void updateChangeset(FileRevision ri, CvsCSID csid) throws DbException {
        try {
            _ItemSpace db = dbh.get();
            int revid = ri.getRevID();
            commonDao.updateCSID(revid, csid.toString());
            INV_CSTODO.delete(db, _Cu.alloc().append(ri.getDate()), _Cu.alloc().append(revid));
        } catch (IOException e) {
            throw new DbException(e);
        }
    }

    public void setAsChangesetMarker(CvsRevInfo marker) throws IOException, DbException {
        EavEntityCu ecu = makeEav(marker.getRevID());
        ecu.updateBooleanInversion(INV_ISCSMARKER, true);
    }

    public CvsCSID getChangeSet(int revid) throws IOException, DbException {
        EavEntityCu ecu = makeEav(revid);
        String csid = ecu.getString(CommonSchema.RevInfo.A_CSID, null);
        // A revision with no stored changeset id returns null instead of being parsed.
        return csid == null ? null : CvsCSID.parse(csid);
    }

    /**
     * Scans the changeset-id index for the given id, loads each revision's key and stops at the
     * first whose path equals path. A changeset with no entries, or none on that path, gives
     * false.
     */
    public boolean changesetContainsPath(CvsCSID csid, Path path) throws IOException, DbException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc().append(csid.toString());
        _Cu val = _Cu.alloc();
        while (CommonSchema.RevInfoIndexes.I_CSID.nextInIndex(db, cu, val)) {
            // The index value's first element is a long and is narrowed to the int revid.
            int revid = (int) val.longAt(0);
            RevInfoKey key = commonDao.getKey(revid);
            if (path.equals(key.getPath())) {
                return true;
            }
        }
        return false;
    }

    public IntList getChangeSetRevids(CvsCSID csid) throws IOException, DbException {
        _ItemSpace db = dbh.get();
        IntList result = new IntArrayList();
        _Cu cu = _Cu.alloc().append(csid.toString());
        _Cu val = _Cu.alloc();
        // Collects every revid listed under this changeset id in index order; an id with no
        // entries gives an empty list.
        while (CommonSchema.RevInfoIndexes.I_CSID.nextInIndex(db, cu, val)) {
            int revid = (int) val.longAt(0);
            result.add(revid);
        }
        return result;
    }

    public RevInfoKey getKey(int revid) throws DbException {
        return commonDao.getKey(revid);
    }

    /**
     * Builds a fresh entity view for the revision on each call, over the item space currently
     * returned by the handle.
     */
    private EavEntityCu makeEav(int revid) throws DbException {
        _ItemSpace db = dbh.get();
        _Cu cu = _Cu.alloc(revid);
        return new EavEntityCu(db, ENTITY, cu);
    }

    public int findRevID(RevInfoKey revkey) throws DbException {
        return commonDao.getRevId(revkey);
    }

    public CommonRevInfoDAO getCommonRevInfoDAO() {
        return commonDao;
    }
}
