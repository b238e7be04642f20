/*
 * Reads and writes one commit-notification record per repository in the EAV store, keyed by the
 * repository name. A missing record reads back as a fresh CommitNotification. Both methods build
 * the key in a _Cu allocated per call and dispose it in finally. The save method commits once
 * after all its attribute writes.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.DB0EAV;
import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._kexg52IDB;

import java.io.IOException;

/**
 * data access object for saving and retrieving commit notification details
 */
public class CommitNotificationEAV {
    public static final _EntityClass ENTITY = DB0EAV.COMMIT_NOTIFICATION;
    public static final _Attribute A_CSN = new _Attribute(10);
    public static final _Attribute A_LAST_CHECKED = new _Attribute(12);
    public static final _Attribute A_LAST_REV = new _Attribute(13);
    public static final _Attribute A_LAST_REV_PATH = new _Attribute(14);

    private final _kexg52IDB db;

    public CommitNotificationEAV(_kexg52IDB db) {
        this.db = db;
    }

    public CommitNotification getCommitNotification(String repName) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            cu.append(repName);
            EavEntityCu ecu = new EavEntityCu(db, ENTITY, cu);
            if (!ecu.exists()) {
                return new CommitNotification(repName);
            } else {
                CommitNotification commitNotification = new CommitNotification(repName);
                // Absent attributes fall back to 0 for the last-checked value and to 1 for the
                // cache serial.
                commitNotification.setLastChecked(ecu.getLong(A_LAST_CHECKED, 0));
                commitNotification.setCacheSerialOfLastRevision(ecu.getLong(A_CSN, 1));
                String lastRevPath = ecu.getString(A_LAST_REV_PATH, null);
                // The last revision is rebuilt only when its path was stored; its revision string
                // may still be null.
                if (lastRevPath != null) {
                    String rev = ecu.getString(A_LAST_REV, null);
                    RevInfoKey rik = new RevInfoKey(new Path(lastRevPath), rev);
                    commitNotification.setLastRevision(rik);
                }
                return commitNotification;
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }

    public void saveCommitNotification(CommitNotification commitNotification) throws DbException {
        _Cu cu = _Cu.alloc();
        try {
            cu.append(commitNotification.getRep());
            EavEntityCu ecu = new EavEntityCu(db, ENTITY, cu);
            // The entity key is created before the attribute updates, which write under it.
            ecu.createPK();
            ecu.updateLong(A_LAST_CHECKED, commitNotification.getLastChecked());
            RevInfoKey lastRevision = commitNotification.getLastRevision();
            // With no last revision, any previously stored path and revision attributes are left
            // as they were.
            if (lastRevision != null) {
                ecu.updateString(A_LAST_REV_PATH, lastRevision.getPath().getPath());
                ecu.updateString(A_LAST_REV, lastRevision.getRev());
            }
            ecu.updateLong(A_CSN, commitNotification.getCacheSerialOfLastRevision());
            // One commit covers all the updates above; an IOException anywhere is rethrown as
            // DbException, and the key is still disposed.
            db.commit();
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
        }
    }
}
