/*
 * A mutable holder of search settings, read and written through getters and setters. The defaults
 * span every date from 0 to Long.MAX_VALUE and allow up to Integer.MAX_VALUE results. The file,
 * both changeset bounds and the constraint stay null until set. Each changeset bound is set in one
 * call together with its inclusive flag.
 */
package com.evbevex.fisheye.cache;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.rep.ChangeSet;

/**
 * What a recent-changes search looks for: by default every change set under the root, newest
 * first.
 */
public class RecentChangesParams {
    /**
     * With maxDate, the default range covers every non-negative date.
     */
    private long minDate = 0;
    private long maxDate = Long.MAX_VALUE;
    private int maxReturn = Integer.MAX_VALUE;
    private Path path = new Path();
    /**
     * Null until a single file is set.
     */
    private Path file;
    private boolean recursive = true;
    /**
     * Any value other than 1 is left as stored; the default 0 means newest first.
     */
    private int searchDirection = 0;
    /**
     * Each bound and its flag are written only together, through setMaxChangeset or
     * setMinChangeset.
     */
    private ChangeSet maxChangeset;
    private boolean maxChangesetInclusive;
    private ChangeSet minChangeset;
    private boolean minChangesetInclusive;
    private Query3 constraint;

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public int getMaxReturn() {
        return maxReturn;
    }

    public void setMaxReturn(int maxReturn) {
        this.maxReturn = maxReturn;
    }

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public Path getFile() {
        return file;
    }

    public void setFile(Path file) {
        this.file = file;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * 0 searches newest first, 1 oldest first.
     */
    public int getSearchDirection() {
        return searchDirection;
    }

    public void setSearchDirection(int searchDirection) {
        this.searchDirection = searchDirection;
    }

    public ChangeSet getMaxChangeset() {
        return maxChangeset;
    }

    public boolean isMaxChangesetInclusive() {
        return maxChangesetInclusive;
    }

    /**
     * One call sets both, so setMaxChangeset(cs, false) stores cs with maxChangesetInclusive
     * false, and passing null clears the bound.
     */
    public void setMaxChangeset(ChangeSet maxChangeset, boolean inclusive) {
        this.maxChangeset = maxChangeset;
        this.maxChangesetInclusive = inclusive;
    }

    public ChangeSet getMinChangeset() {
        return minChangeset;
    }

    public boolean isMinChangesetInclusive() {
        return minChangesetInclusive;
    }

    public void setMinChangeset(ChangeSet minChangeset, boolean inclusive) {
        this.minChangeset = minChangeset;
        this.minChangesetInclusive = inclusive;
    }

    public Query3 getConstraint() {
        return constraint;
    }

    /**
     * Null, the default, adds no constraint beyond the other settings held here.
     */
    public void setConstraint(Query3 constraint) {
        this.constraint = constraint;
    }
}
