package com.evbevex.fisheye.cvsrep.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.util.Map;
import java.util.TreeMap;

/**
 * A scanned CVS directory: its files with the modification times of their RCS files, so a later
 * scan reads only the files that changed.
 */
public class CvsDirInfo implements DirInfo {
    private final Path path;
    private final Map<String, Long> modified = new TreeMap<String, Long>();
    private final MinMaxLongRange range = new MinMaxLongRange();

    public CvsDirInfo(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    public MinMaxLongRange getSubTreeDateRange() {
        return range;
    }

    public Map<String, Long> getModified() {
        return modified;
    }

    public void setModified(String file, long time) {
        modified.put(file, time);
        range.add(time);
    }
}
