/*
 * Rescans one repository directory. Each RCS file's modification time is compared with the time
 * recorded in the previous CvsDirInfo, and only files whose time differs, or that have none, are
 * parsed. The parsed histories are indexed in one batch, and a fresh CvsDirInfo holding the times
 * of the files read is stored. Old times are found only when the cache is an
 * InfDbRevisionInfoCache; with any other cache every file counts as changed.
 */
package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cvsrep.CvsRepository;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.cvsrep.RCSParser;
import com.evbevex.fisheye.cvsrep.RcsFileHistoryFactory;
import com.evbevex.fisheye.cvsrep.cache.infdb.InfDbRevisionInfoCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the RCS files of one directory whose modification time changed since the last scan and
 * stores their histories and the directory's new file times.
 */
public class CachedDirUpdater {
    private final Path path;
    private final CvsRepositoryEngine engine;
    private final MutableRevisionInfoCache db;
    private final RepositoryStatus status;

    public CachedDirUpdater(Path path, CvsRepositoryEngine engine, MutableRevisionInfoCache db, RepositoryStatus status) {
        this.path = path;
        this.engine = engine;
        this.db = db;
        this.status = status;
    }

    /**
     * @return true when any file of the directory was read again
     */
    public boolean scanPhase1() throws DbException {
        CvsRepository rep = engine.getRepository();
        CvsDirInfo old = db instanceof InfDbRevisionInfoCache ? ((InfDbRevisionInfoCache) db).findCvsDirInfo(path) : null;
        CvsDirInfo info = new CvsDirInfo(path);
        List<RcsFileHistoryFactory.Result> changed = new ArrayList<RcsFileHistoryFactory.Result>();
        for (Path file : rep.listFiles(path)) {
            // A stop request ends the loop early, but what was gathered is still indexed and
            // stored below, so files not reached are missing from the stored times and are parsed
            // again on the next scan.
            if (status.isStopRequested()) break;
            try {
                File f = rep.getFilesystemFileForPath(file);
                long mod = f.lastModified();
                Long before = old == null ? null : old.getModified().get(file.getName());
                // before is a Long and is unboxed for the comparison; a stored time of 1000
                // against a current time of 1000 skips parsing and keeps the old history.
                if (before == null || before != mod) {
                    RcsFileHistoryFactory.Result r = rep.getFileHistory(file);
                    changed.add(r);
                }
                // Recorded for unchanged files too, so the new info lists every file read; a file
                // whose read or parse threw is left out and is parsed again on the next scan.
                info.setModified(file.getName(), mod);
            } catch (IOException e) {
                Logs.APP_LOG.warn("could not read " + file + ": " + e.getMessage());
            } catch (RCSParser.ParseException e) {
                Logs.APP_LOG.warn("could not parse " + file + ": " + e.getMessage());
            }
        }
        if (!changed.isEmpty()) {
            db.index(changed);
        }
        // Stored even when nothing changed, so the recorded times always match this scan.
        db.putDirInfo(info);
        return !changed.isEmpty();
    }
}
