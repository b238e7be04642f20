/*
 * Stores each file's history as the revids of its revisions, filed under the path's id in the path
 * table, and rebuilds a CvsFileHistory by loading each revid's revinfo through RevInfoEAV. update
 * must run after the revisions have revids. exists and load look the path up with find, where -1
 * means the path was never stored.
 */
package com.evbevex.fisheye.cvsrep.cache.infdb;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.RcsFileHistory;
import com.evbevex.fisheye.cvsrep.RcsRevisionInfo;
import com.evbevex.fisheye.cvsrep.cache.CvsFileHistory;
import com.evbevex.fisheye.cvsrep.cache.CvsRevInfo;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.impl.CommonFileRevision;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import it.unimi.dsi.fastutil.longs.LongList;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per file path, the revids of its revisions; the history is rebuilt from the stored revinfos.
 */
public class FileHistEAV {
    /**
     * Holds many long values per entity, one for each revid.
     */
    private static final _Attribute A_REVIDS = new _Attribute(0x3F1L);

    private final InfinityDbHandle dbh;
    private final UniqueStringTable pathDB;
    private final RevInfoEAV revInfoEAV;

    public FileHistEAV(InfinityDbHandle dbh, UniqueStringTable pathDB, RevInfoEAV revInfoEAV) {
        this.dbh = dbh;
        this.pathDB = pathDB;
        this.revInfoEAV = revInfoEAV;
    }

    private EavEntityCu eav(long pathId) throws DbException {
        return new EavEntityCu(dbh.get(), EAV.FILE_HIST, _Cu.alloc(pathId));
    }

    /** Runs after RevInfoEAV.update, which gave every revision its revid. */
    public void update(RcsFileHistory history) throws IOException, DbException {
        // Uses add here, while exists and load use find, which answers -1 for a path never added.
        EavEntityCu ecu = eav(pathDB.add(history.getPath().getPath()));
        for (RcsRevisionInfo ri : history.getRevisions()) {
            ecu.addNoDupLong(A_REVIDS, ri.getRevID());
        }
    }

    public boolean exists(Path path) throws IOException, DbException {
        long id = pathDB.find(path.getPath());
        return id != -1 && !eav(id).getLongs(A_REVIDS).isEmpty();
    }

    /**
     * Null when the path has no stored revisions, except for the root: it holds no file, and
     * answers an empty history on the main branch.
     */
    public FileHistory load(Path path, String repositoryName) throws IOException, DbException {
        Map<String, CommonFileRevision> revs = new LinkedHashMap<String, CommonFileRevision>();
        long id = pathDB.find(path.getPath());
        LongList revids = id == -1 ? null : eav(id).getLongs(A_REVIDS);
        // A path never stored and a path with no revids both give null, except the root, which
        // gets an empty history whose head is null.
        if (revids == null || revids.isEmpty()) {
            return path.isRoot() ? new CvsFileHistory(false, null, path, null, "MAIN", revs) : null;
        }
        String head = null;
        boolean binary = false;
        for (int i = 0; i < revids.size(); i++) {
            // A revid whose revinfo no longer loads is skipped rather than failing the whole
            // history.
            CvsRevInfo ri = revInfoEAV.load((int) revids.getLong(i), repositoryName);
            if (ri == null) continue;
            // Keyed by revision string, in the order the revids are stored.
            revs.put(ri.getRevision(), ri);
            // binary ends up as the flag of the last loaded revision, not as a combination over
            // all of them.
            binary = ri.isBinary();
            // head is the highest trunk-like revision by Revision order, where numbers compare as
            // ints: 1.10 beats 1.9, which a text comparison would reverse.
            if (ri.isTrunkLike() && (head == null || ri.getCvsRevision().compareTo(((CvsRevInfo) revs.get(head)).getCvsRevision()) > 0)) {
                head = ri.getRevision();
            }
        }
        return new CvsFileHistory(binary, null, path, head, "MAIN", revs);
    }
}
