/*
 * Builds, on first use, the subdirectories of the explorer's current path, in DirectorySorter's
 * order for the user's preferences, and drops those that two user preferences hide. The same pass
 * counts hidden and empty directories, including the ones it drops. getHiddenDirCount and
 * getEmptyDirCount call getSubDirs first, so the counts are ready whichever getter runs first. A
 * database error stops the listing early, keeps what was added so far and sets aborted.
 */
package com.evbevex.fisheye.web.dirtree;

import com.atlassian.fisheye.scm.DirNode;
import com.atlassian.fisheye.scm.DirTree;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.DirectorySorter;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The subdirectories of the explorer's directory, with the user's choice to hide hidden (dot)
 * directories and directories holding no files.
 */
public class FisheyeDirTree implements DirTree {
    private final FisheyeRepositoryExplorer explorer;
    /**
     * Null until the first getSubDirs call, then cached, so later preference changes do not affect
     * this object.
     */
    private List<DirNode> subDirs;
    private int hiddenDirCount;
    private int emptyDirCount;
    private boolean aborted;

    public FisheyeDirTree(FisheyeRepositoryExplorer explorer) {
        this.explorer = explorer;
    }

    public Path getPath() {
        return explorer.getLocalPath();
    }

    public List<DirNode> getSubDirs() {
        // subDirs is assigned before listing, so after a DbException the partial list is cached
        // and never retried.
        if (subDirs == null) {
            subDirs = new ArrayList<DirNode>();
            try {
                for (Path dir : DirectorySorter.sortByPreference(Arrays.asList(explorer.cRep.listDirs(getPath())), explorer.cRep, explorer.up)) {
                    boolean hidden = dir.getName().startsWith(".");
                    // Each child costs two more listing calls, one for files and one for
                    // directories, before any filtering.
                    boolean empty = explorer.cRep.listFiles(dir).length == 0;
                    boolean hasSubdirs = explorer.cRep.listDirs(dir).length > 0;
                    if (hidden) hiddenDirCount++;
                    // Empty means no files and no subdirectories, so a directory that holds only
                    // subdirectories is not counted; both counts are taken before the filter
                    // below.
                    if (empty && !hasSubdirs) emptyDirCount++;
                    // For example, ".cache" with no files or subdirectories and both preferences
                    // "Y" is counted in both counters and skipped.
                    if ((hidden && isHideHiddenDirs()) || (empty && !hasSubdirs && isHideEmptyDirs())) continue;
                    // The node's empty flag means no files, even when hasSubdirs is true; depth is
                    // the path's component count.
                    subDirs.add(new DirNode(dir, hidden, empty, dir.numComponents(), null, hasSubdirs));
                }
            } catch (DbException e) {
                Logs.APP_LOG.warn("could not list directories of " + getPath(), e);
                aborted = true;
            }
        }
        return subDirs;
    }

    public boolean isHideEmptyDirsDisabled() {
        return false;
    }

    public boolean isHideHiddenDirs() {
        // Only the exact value "Y" hides; a missing preference or any other value shows them.
        return "Y".equals(explorer.up.getPreference("hideHiddenDirectories"));
    }

    public boolean isHideEmptyDirs() {
        return "Y".equals(explorer.up.getPreference("hideEmptyDirectories"));
    }

    public int getHiddenDirCount() {
        getSubDirs();
        return hiddenDirCount;
    }

    public int getEmptyDirCount() {
        getSubDirs();
        return emptyDirCount;
    }

    public boolean isAborted() {
        return aborted;
    }
}
