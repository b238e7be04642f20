/*
 * Describes one directory for a tree view: its path, its depth, whether it is hidden or has no
 * files, whether it has subdirectories, and an optional lone child. Following lonelyChild links
 * forms a chain, which getSingeDirSubTreeList and getLastLonleySubdir walk to its end.
 * getStyleSuffix turns the hidden and empty flags into a style-name suffix.
 */
package com.atlassian.fisheye.scm;

import com.evbevex.fisheye.Path;

import java.util.LinkedList;
import java.util.List;

public class DirNode
{

    private final Path path;
    private final boolean hidden;
    private final boolean emptyOfFiles;
    private final int depth;
    /**
     * Mutable so that it can be attached after construction; a cycle through these links would
     * make the chain walks below loop forever.
     */
    private DirNode lonelyChild;

    private boolean hasSubdirs;

    /**
     * Leaves lonelyChild null and hasSubdirs false until the setters are called.
     */
    public DirNode(Path path,
                   boolean hidden,
                   boolean displayAsEmpty,
                   int depth)
    {
        this.path = path;
        this.hidden = hidden;
        this.emptyOfFiles = displayAsEmpty;
        this.depth = depth;
    }

    public DirNode(Path path,
                   boolean hidden,
                   boolean empty,
                   int depth,
                   DirNode lonelyChild,
                   boolean hasSubdirs)
    {
        this.path = path;
        this.hidden = hidden;
        this.emptyOfFiles = empty;
        this.depth = depth;
        this.lonelyChild = lonelyChild;
        this.hasSubdirs = hasSubdirs;
    }

    public boolean isHasSubdirs()
    {
        return hasSubdirs;
    }

    public Path getPath()
    {
        return path;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isEmptyOfFiles()
    {
        return emptyOfFiles;
    }

    public int getDepth()
    {
        return depth;
    }

    public List getSingeDirSubTreeList()
    {
        // Excludes this node, so a node without a lone child yields an empty list.
        List result = new LinkedList();
        DirNode current = getLonleyChild();
        while (current != null)
        {
            result.add(current);
            current = current.getLonleyChild();
        }
        return result;
    }

    public DirNode getLastLonleySubdir()
    {
        // Returns this node itself when there is no lone child.
        DirNode result = this;
        while (result.getLonleyChild() != null)
        {
            result = result.getLonleyChild();
        }
        return result;
    }

    public DirNode getLonleyChild()
    {
        return lonelyChild;
    }

    public boolean isLastLonleySubdirEmpty()
    {
        // True when the node at the end of the chain reports no subdirectories.
        return !getLastLonleySubdir().hasSubdirs;
    }


    public String getStyleSuffix()
    {
        // Example: hidden and empty gives HiddenEmpty, hidden only gives Hidden, and neither gives
        // Plain.
        String s = "";
        if (isHidden())
            s += "Hidden";
        if (isEmptyOfFiles())
            s += "Empty";
        if (s.equals(""))
            return "Plain";
        else
            return s;
    }

    public String toString()
    {
        return "DirNode[" + path + "]";
    }

    public void setHasSubdirs(boolean hasSubdirs)
    {
        this.hasSubdirs = hasSubdirs;
    }

    public void setLonelyChild(DirNode lonelyChild)
    {
        this.lonelyChild = lonelyChild;
    }

}
