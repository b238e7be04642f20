/*
 * Describes one file entry of a diff as a mutable bean filled through setters. Its kind (added,
 * deleted, moved or changed) is not stored but derived from which revision names and paths are
 * set.
 */
package com.evbevex.crucible.revision.diff;

import com.evbevex.fisheye.Path;

/**
 * One file entry of a patch: its path, the revisions of both sides and their line counts.
 */
public class DiffRevisionsInfo {
    private int index;
    private Path path;
    private Path fromPath;
    private String fromRevisionName;
    private String toRevisionName;
    private int fromLines;
    private int toLines;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Path getFromPath() {
        return fromPath;
    }

    public void setFromPath(Path fromPath) {
        this.fromPath = fromPath;
    }

    public String getFromRevisionName() {
        return fromRevisionName;
    }

    public void setFromRevisionName(String fromRevisionName) {
        this.fromRevisionName = fromRevisionName;
    }

    public String getToRevisionName() {
        return toRevisionName;
    }

    public void setToRevisionName(String toRevisionName) {
        this.toRevisionName = toRevisionName;
    }

    public int getFromLines() {
        return fromLines;
    }

    public void setFromLines(int fromLines) {
        this.fromLines = fromLines;
    }

    public int getToLines() {
        return toLines;
    }

    public void setToLines(int toLines) {
        this.toLines = toLines;
    }

    public boolean isAdded() {
        return fromRevisionName == null && toRevisionName != null;
    }

    /**
     * True whenever the to revision is missing, even if the from revision is missing too.
     */
    public boolean isDeleted() {
        return toRevisionName == null;
    }

    /**
     * A moved entry needs a from path that differs from the path, plus a to revision; with
     * fromPath "a", path "b" and no to revision the entry counts as deleted, not moved.
     */
    public boolean isMoved() {
        return fromPath != null && !fromPath.equals(path) && toRevisionName != null;
    }

    public boolean isCopied() {
        return false;
    }

    /**
     * An entry with both revision names counts as changed even when it is also moved.
     */
    public boolean isChanged() {
        return fromRevisionName != null && toRevisionName != null;
    }
}
