package com.evbevex.fisheye.util;

import com.evbevex.fisheye.Path;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The user class should create this, then call {@link #add} to add Source Paths as they get around to it.
 * When done, call {@link #getDirectoryMap} to get a map of the leaf-directories that
 * contained these files, and a list of the respective filenames in them. Note that
 * this class always starts from the root of the repository.
 */

public class HierarchicalPathCollector {
    private final List<Path> mPaths = new LinkedList<Path>();
    /**
     * Directories are sorted by Path's natural order. Each list keeps files in the order they were
     * added, and duplicates are kept.
     */
    private final SortedMap<Path, List<Path>> mDirs = new TreeMap<Path, List<Path>>();

    public void add(Path p) {
        mPaths.add(p);

        Path dir = p.getParent();
        List<Path> dirList = mDirs.get(dir);

        if (dirList == null) {
            dirList = new LinkedList<Path>();
            mDirs.put(dir, dirList);
        }

        dirList.add(p);
    }

    public void addAll(Collection<Path> ps) {
        for (Path p : ps) {
            add(p);
        }
    }


    /**
     * Returns the live list and map, not copies.
     */
    public List<Path> getPaths() {
        return mPaths;
    }

    public Map getDirectoryMap() {
        return mDirs;
    }
}
