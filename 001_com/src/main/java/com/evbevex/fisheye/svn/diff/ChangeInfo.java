package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.impl.CommonChangeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the diff of one revision says about one path: its line counts, hunks and diff text files,
 * whether it is a file's text diff, and the svn properties it set or removed.
 */
public class ChangeInfo extends CommonChangeInfo {
    private final Path path;
    private boolean fileDiff;
    private boolean diffGenerated;
    private final Map<String, String> updatedProperties = new HashMap<String, String>();
    private final List<String> removedProperties = new ArrayList<String>();

    public ChangeInfo(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /**
     * True when the diff is of a file's content, false for a change of properties only.
     */
    public boolean isFileDiff() {
        return fileDiff;
    }

    public void setFileDiff(boolean fileDiff) {
        this.fileDiff = fileDiff;
    }

    /**
     * True when the counts come from a diff against the previous content, false when they count
     * the whole new content.
     */
    public boolean isDiffGenerated() {
        return diffGenerated;
    }

    public void setDiffGenerated(boolean diffGenerated) {
        this.diffGenerated = diffGenerated;
    }

    public Map<String, String> getUpdatedProperties() {
        return updatedProperties;
    }

    public void updateProperty(String name, String value) {
        removedProperties.remove(name);
        updatedProperties.put(name, value);
    }

    public List<String> getRemovedProperties() {
        return removedProperties;
    }

    public void removeProperty(String name) {
        updatedProperties.remove(name);
        if (!removedProperties.contains(name)) {
            removedProperties.add(name);
        }
    }

    public String toStringChild() {
        return "ChangeInfo " + path + " +" + getNumAdded() + " -" + getNumRemoved() + (fileDiff ? "" : " (properties)");
    }
}
