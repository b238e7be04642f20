/*
 * Orders a list of directory paths in one of three ways chosen by the "dirListOrder" preference.
 * "l" puts the newest subtree commit first, "f" puts the oldest first, and anything else sorts
 * case-insensitively by path. The commit orders look up each path's DirInfo in the revision cache,
 * sort those with a comparator and map them back to paths. The path order sorts the given list in
 * place. Ties in commit dates fall back to case-sensitive path order.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DirectorySorter {

    /**
     * Compares the path strings ignoring case.
     */
    public static class PathNameSorter implements Comparator<Path>, Serializable {
        public int compare(Path a, Path b) {
            return a.getPath().compareToIgnoreCase(b.getPath());
        }
    }

    /**
     * Negates compareMax so the later last commit sorts first. Equal dates fall back to
     * case-sensitive path order, so the result does not depend on input order.
     */
    public static class LastCommitSorter implements Comparator<DirInfo>, Serializable {
        public int compare(DirInfo a, DirInfo b) {
            MinMaxLongRange ar = a.getSubTreeDateRange();
            MinMaxLongRange br = b.getSubTreeDateRange();
            int cmp = ar.compareMax(br, true);
            cmp = -cmp; // reverse
            if (cmp == 0) {
                // use alphabetical ordering on paths
                cmp = a.getPath().compareTo(b.getPath());
            }
            return cmp;
        }
    }

    /**
     * Not reversed, so the earliest first commit sorts first.
     */
    public static class FirstCommitSorter implements Comparator<DirInfo>, Serializable {
        public int compare(DirInfo a, DirInfo b) {
            MinMaxLongRange ar = a.getSubTreeDateRange();
            MinMaxLongRange br = b.getSubTreeDateRange();
            int cmp = ar.compareMin(br, true);
            if (cmp == 0) {
                // use alphabetical ordering on paths
                cmp = a.getPath().compareTo(b.getPath());
            }
            return cmp;
        }
    }

    /**
     * Shared comparator instances; they hold no state, so one instance serves every sort.
     */
    public static final LastCommitSorter LAST_COMMIT_SORTER = new LastCommitSorter();
    public static final FirstCommitSorter FIRST_COMMIT_SORTER = new FirstCommitSorter();
    public static final PathNameSorter PATH_SORTER = new PathNameSorter();

    public static List<Path> sortLastCommitFirst(List<Path> paths, RevisionCache db) {
        return sortByDirInfo(paths, db, LAST_COMMIT_SORTER);
    }

    public static List<Path> sortFirstCommitFirst(List<Path> paths, RevisionCache db) {
        return sortByDirInfo(paths, db, FIRST_COMMIT_SORTER);
    }

    /**
     * Sorts the list as per the user preferences (sort by path, last commit or first commit).
     *
     * @param paths the directories to sort
     * @param db    the DB used to look up directory info
     * @param up    user prefs needed
     * @return the sorted paths
     */
    public static List<Path> sortByPreference(List<Path> paths, RevisionCache db, CookiePreferences up) {
        // The default "p", and a null value, both fall into the path-name branch.
        String code = up.getPreference("dirListOrder");
        if ("l".equals(code)) {
            return sortLastCommitFirst(paths, db);
        } else if ("f".equals(code)) {
            return sortFirstCommitFirst(paths, db);
        } else {
            long t0 = System.currentTimeMillis();
            // Sorts the caller's list in place and returns that same list. The DirInfo branches
            // instead return a new list.
            Collections.sort(paths, PATH_SORTER);
            long t1 = System.currentTimeMillis();
            Logs.PERF_LOG.debug("sorted " + paths.size() + " directories by path in " + (t1 - t0) + "ms");
            return paths;
        }
    }

    /**
     * The returned list can be shorter than the input, because paths with no DirInfo or a failed
     * lookup are omitted. The second logged time covers both sorting and mapping back to paths.
     */
    private static List<Path> sortByDirInfo(List<Path> paths, RevisionCache db, Comparator<DirInfo> sorter) {
        long t0 = System.currentTimeMillis();
        List<DirInfo> dirInfos = pathsToDirInfos(paths, db);
        long t1 = System.currentTimeMillis();
        Collections.sort(dirInfos, sorter);
        List<Path> resultPaths = dirInfosToPaths(dirInfos);
        long t2 = System.currentTimeMillis();
        Logs.PERF_LOG.debug("sorted " + paths.size() + " directories by dirinfo in " + (t1 - t0) + "ms then " + (t2 - t1) + "ms");
        return resultPaths;
    }

    private static List<Path> dirInfosToPaths(List<DirInfo> dirInfos) {
        List<Path> resultPaths = new ArrayList<Path>(dirInfos.size());
        for (DirInfo d : dirInfos) {
            resultPaths.add(d.getPath());
        }
        return resultPaths;
    }

    /**
     * A lookup error is logged and that path skipped, so one bad directory does not stop the sort.
     */
    private static List<DirInfo> pathsToDirInfos(List<Path> paths, RevisionCache db) {
        List<DirInfo> dirInfos = new ArrayList<DirInfo>(paths.size());
        for (Path p : paths) {
            try {
                DirInfo d = db.findDirInfo(p);
                if (d != null) {
                    dirInfos.add(d);
                }
            }
            catch (DbException e) {
                Logs.APP_LOG.warn("problem sorting directories ", e);
            }
        }
        return dirInfos;
    }
}
