/*
 * Lists the immediate subdirectories of a path once, at construction, through the repository's
 * directory browser on behalf of a principal, and wraps each as a DirNode. No directory is treated
 * as hidden or empty and none are hidden from display, so the flags and counts are constants.
 * Because the list is built in the constructor, a failing browser call makes construction fail,
 * and later changes in the repository do not show up in this object.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.DirectorySummary;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.fisheye.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * DirTree representing SCM repository
 *
 */
public class SCMDirTree implements DirTree
{
    private final Principal principal;
    private final Path path;
    private final HasDirectoryBrowser repository;
    private final List<DirNode> subDirs;


    public SCMDirTree(Principal principal, Path path, HasDirectoryBrowser repository)
    {
        this.principal = principal;
        this.path = path;
        this.repository = repository;
        // Must run after the three fields above are assigned, because calcSubDirs reads them.
        this.subDirs = calcSubDirs();
    }


    public Path getPath()
    {
        return path;
    }

    private List<DirNode> calcSubDirs()
    {
        List<DirNode> subdirs = new ArrayList<DirNode>();

        for (DirectorySummary directorySummary : repository.getDirectoryBrowser().listDirectories(principal, path.getPath()))
        {
            subdirs.add(createDirNode(directorySummary));
        }
        
        return subdirs;
    }

    /**
     * Each node gets hidden false, empty false, no lone child and hasSubdirs true, because nothing
     * in the summary is read except its path.
     */
    private DirNode createDirNode(DirectorySummary dirSummary)
    {
        boolean isEmptyOfFiles = false;
        boolean isEmptyOfSubdirs = false;
        DirNode loneChildDirNode = null;

        Path path = new Path(dirSummary.getPath());
        // Depth is taken from the number of components in the summary's path.
        return new DirNode(path, false, isEmptyOfFiles, path.numComponents(), loneChildDirNode, !isEmptyOfSubdirs);
    }

    public List<DirNode> getSubDirs()
    {
        // Returns the internal list itself, so a caller that modifies it changes this tree.
        return subDirs;
    }

    public boolean isHideEmptyDirsDisabled()
    {
        return false;
    }

    public boolean isHideHiddenDirs()
    {
        return false;
    }

    public boolean isHideEmptyDirs()
    {
        return false;
    }

    public int getHiddenDirCount()
    {
        return 0;
    }

    public int getEmptyDirCount()
    {
        return 0;
    }

    public boolean isAborted()
    {
        return false;
    }
}
