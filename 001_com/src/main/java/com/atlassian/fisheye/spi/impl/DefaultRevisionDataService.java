/*
 * Answers plugin questions about a repository's directory tree, file histories and changesets by
 * reading its revision cache. Every public method first runs the access check and returns null
 * when it fails. Only then does it reach the cache through SpiUtils.getCache, which relies on that
 * check having passed. Database failures become IllegalStateException, and unknown paths,
 * revisions or changeset ids become IllegalArgumentException. The shorter listChangesets overloads
 * all funnel into the five-argument form.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.ChangesetData;
import com.atlassian.fisheye.spi.data.ChangesetsData;
import com.atlassian.fisheye.spi.data.FileRevisionData;
import com.atlassian.fisheye.spi.data.PathInfoData;
import com.atlassian.fisheye.spi.services.RevisionDataService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileHistory;
import com.evbevex.fisheye.rep.FileRevision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component(value = "revisionDataService")
@AvailableToPlugins
public class DefaultRevisionDataService implements RevisionDataService {
    /**
     * Upper bound on how many changeset ids one listChangesets call requests; a larger max is cut
     * down to this.
     */
    private static final int MAX_MAX_RETURN = 3000; // maximum allowed for the maxReturn parameter


    public DefaultRevisionDataService() {
    }

    public List<PathInfoData> listPaths(String repository, String path) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }

        final Path dir = new Path(path);
        final RevisionCache mDB = SpiUtils.getCache(repository);
        try {
            // Only directories can be listed, so a path the cache does not report as a directory
            // is rejected before any listing is attempted.
            if (!mDB.isDir(dir)) {
                throw new IllegalArgumentException("Path is not a directory");
            }
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }

        final Path[] dirs;
        final Path[] files;
        try {
            dirs = mDB.listDirs(dir);
            files = mDB.listFiles(dir);
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }
        // Subdirectories come first, then files, each group in the order the cache returned them;
        // the capacity is the exact final size.
        final List<PathInfoData> pathInfo = new ArrayList<PathInfoData>(dirs.length + files.length);
        for (Path subdir : dirs) {
            // Directories are added without reading any history; only the files below need a
            // history lookup to fill the last flag.
            pathInfo.add(new PathInfoData(subdir.getName(), false, true, false));
        }
        for (Path child : files) {
            try {
                // Each file costs one history lookup, and a failure for any single file aborts the
                // whole listing instead of skipping that entry.
                final FileHistory history = mDB.getFileHistory(child);
                pathInfo.add(new PathInfoData(child.getName(), true, false, isHeadDeleted(history)));
            } catch (DbException e) {
                throw new IllegalStateException("database error");
            }
        }
        return pathInfo;
    }

    /**
     * Reports whether the newest revision of a file is a dead one. A history with no head, or a
     * head revision the history cannot return, counts as not deleted.
     */
    private boolean isHeadDeleted(FileHistory history) throws DbException {
        final String head = history.getHead();
        if (head == null) {
            return false;
        }
        final FileRevision rev = history.getRevision(head);
        return rev != null && rev.isDead();
    }

    public FileRevisionData getRevision(String repository, String path, String rev) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }

        // Throws IllegalArgumentException when the path and revision pair is unknown, so the
        // conversion below never sees null.
        final FileRevision rInfo = SpiUtils.getFileRevision(repository, path, rev);
        return SpiUtils.createFileRevision(rInfo);
    }

    public List<String> listTagsForRevision(String repository, String path, String rev) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }

        final FileRevision rInfo = SpiUtils.getFileRevision(repository, path, rev);
        return rInfo.getTags();
    }

    public List<FileRevisionData> listPathHistory(String repository, String path) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }

        final FileHistory info;
        try {
            final RevisionCache mDB = SpiUtils.getCache(repository);
            info = mDB.getFileHistory(new Path(path));
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }

        if (info != null) {
            final Collection<? extends FileRevision> origRevs = info.getRevisions();
            // The revisions are copied into a fresh list so that sorting does not reorder the
            // history's own collection.
            final List<FileRevision> revisions = new ArrayList<FileRevision>(origRevs);
            // newest first
            Collections.sort(revisions, FileRevision.OldestFirstComparator.INSTANCE);
            // Reversing the oldest-first order gives newest first: with three revisions sorted as
            // 1.1, 1.2, 1.3, the result is 1.3, 1.2, 1.1.
            Collections.reverse(revisions);
            final List<FileRevisionData> revs = new ArrayList<FileRevisionData>();
            for (FileRevision revision : revisions) {
                revs.add(SpiUtils.createFileRevision(revision));
            }
            return revs;
        } else {
            throw new IllegalArgumentException("path not found: " + path);
        }
    }

    public ChangesetData getChangeset(String repository, String csid) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }
        final RevisionCache crep = SpiUtils.getCache(repository);
        final ChangeSet cs;
        try {
            cs = crep.getChangeSet(csid);
            // An unknown id yields null from the cache and is reported as an argument error.
            if (cs == null) {
                throw new IllegalArgumentException("not a valid changeset id: " + csid);
            }
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }

        return SpiUtils.createChangeset(cs);
    }

    public ChangesetsData listChangesets(String repository, String path) {
        // No date bounds, and Integer.MAX_VALUE as max, which the five-argument form lowers to
        // MAX_MAX_RETURN.
        return listChangesets(repository, path, null, null, Integer.MAX_VALUE);
    }

    public ChangesetsData listChangesets(String repository, String path, Date start) {
        return listChangesets(repository, path, start, null, Integer.MAX_VALUE);
    }

    public ChangesetsData listChangesets(String repository, String path, Date start, Date end, int max) {
        if (!SpiUtils.isRepAccessible(repository)) {
            return null;
        }
        // Caps the request: a max of 5000 becomes 3000, while a max of 10 stays 10.
        final int maxReturn = Math.min(MAX_MAX_RETURN, max);

        final RecentChangesParams params = new RecentChangesParams();
        final RevisionCache mDB = SpiUtils.getCache(repository);
        try {
            final Path dir = new Path(path);
            if (!mDB.isDir(dir)) { // check if it is in the cache
                throw new IllegalArgumentException("not a directory: " + path);
            }
            params.setPath(dir);
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }
        params.setMaxReturn(maxReturn);
        // A null date leaves that side of the range unset; given dates are passed as milliseconds
        // since the epoch.
        if (start != null) {
            params.setMinDate(start.getTime());
        }
        if (end != null) {
            params.setMaxDate(end.getTime());
        }
        final List<String> csids;
        try {
            csids = mDB.findRecentChangeSetIds(params);
        } catch (DbException e) {
            throw new IllegalStateException("database error");
        }
        // The effective cap, not the caller's max, is stored with the ids.
        return new ChangesetsData(maxReturn, csids);
    }
}
