/*
 * Read-only view of a directory's subdirectory nodes, with the display's hide settings, counts of
 * hidden and empty directories, and an aborted flag.
 */
package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.Path;

import java.util.List;

/**
 * Dir tree with Fisheye-compatible API
 *
 */
public interface DirTree
{
    Path getPath();

    List<DirNode> getSubDirs();

    boolean isHideEmptyDirsDisabled();

    boolean isHideHiddenDirs();

    boolean isHideEmptyDirs();

    int getHiddenDirCount();

    int getEmptyDirCount();

    boolean isAborted();
}
