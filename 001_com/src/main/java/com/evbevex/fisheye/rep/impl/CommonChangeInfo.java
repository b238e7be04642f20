/*
 * Accumulates the diff data for one change: counts of added and removed lines, a list of hunks and
 * two temporary files for the added and removed sides. The setters only record values; nothing
 * here reads, writes or deletes the files. toString defers to the subclass's toStringChild.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CommonChangeInfo {
    /**
     * Number of added and removed text lines.
     */
    private int numAdded;
    private int numRemoved;

    private File tmpDiffAddedFile = null;
    private File tmpDiffRemovedFile = null;

    protected List<Hunk> hunks = null;

    /**
     * Counts change only by the amount given, starting from zero.
     */
    public void incAdded(int amount) {
        numAdded += amount;
    }

    public void incRemoved(int amount) {
        numRemoved += amount;
    }

    public int getNumAdded() {
        return numAdded;
    }

    public int getNumRemoved() {
        return numRemoved;
    }

    public void addHunk(Hunk hunk) {
        // The list is created on first use, so getHunks returns null until a hunk is added.
        if (hunks == null) {
            hunks = new ArrayList<Hunk>();
        }
        hunks.add(hunk);
    }

    public List<Hunk> getHunks() {
        return hunks;
    }

    public void setTmpDiffAddedFile(File file) {
        // A file that is already set is not deleted here; replacing it is only logged.
        if (tmpDiffAddedFile != null && (file == null || !tmpDiffAddedFile.toString().equals(file.toString()))) {
            Logs.APP_LOG.debug("overwriting file " + tmpDiffAddedFile + " with  " + file);
        }

        tmpDiffAddedFile = file;
    }

    public void setTmpDiffRemovedFile(File file) {
        // Unlike the added-side setter, this logs only when both the old and the new file are set
        // and differ, so clearing to null is silent.
        if (tmpDiffRemovedFile != null && file != null && !tmpDiffRemovedFile.toString().equals(file.toString())) {
            Logs.APP_LOG.debug("overwriting file " + tmpDiffRemovedFile + " with  " + file + " for CommonChangeInfo " + toString());
        }
        tmpDiffRemovedFile = file;
    }

    public File getTmpDiffAddedFile() {
        return tmpDiffAddedFile;
    }

    public File getTmpDiffRemovedFile() {
        return tmpDiffRemovedFile;
    }

    public String toString() {
        return toStringChild();
    }

    public abstract String toStringChild();

}
