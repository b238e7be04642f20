/*
 * Plain holder for a directory's path and the date range of its subtree. The range starts as a new
 * MinMaxLongRange, so it is non-null unless a caller sets null.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.MinMaxLongRange;

public class CommonDirInfo implements DirInfo {

    private Path path;
    private MinMaxLongRange subTreeDateRange = new MinMaxLongRange();

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public MinMaxLongRange getSubTreeDateRange() {
        return subTreeDateRange;
    }

    public void setSubTreeDateRange(MinMaxLongRange subTreeDateRange) {
        this.subTreeDateRange = subTreeDateRange;
    }
}
