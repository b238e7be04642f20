package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.MinMaxLongRange;

import java.util.Collection;
import java.util.List;

/**
 * Revision history of one path, including its branches.
 */
public interface FileHistory {

    /**
     * @return true if this FileHistory is a binary FileHistory
     */
    boolean isBinary();

    /**
     * @return the path that this history represents
     */
    Path getPath();

    MinMaxLongRange getDateRange();

    /**
     * No order is stated here. getRevisionsSorted gives a sorted list.
     */
    Collection<? extends FileRevision> getRevisions();

    /**
     * @return the revisions, sorted
     */
    List<FileRevision> getRevisionsSorted();

    /**
     * @return the revision with the given revision string
     */
    FileRevision getRevision(String rev);

    String getHead() throws DbException;

    String resolveRevisionFromString(Path path, String rev);

    /**
     * @return the main branch of this history
     */
    String getMainBranch();

    /**
     * @return the revision list that the revision is on
     */
    List<String> getRevisions(String revision);

    Collection<String> getBranches();

    /**
     * @return the revision that the subbranch branched on
     */
    String getBranchPoint(String subBranchRev);

    /**
     * Counterpart to getBranchPoint: the first revision on the sub-branch rather than the one it
     * branched from.
     */
    String getFirstRevisionOnBranch(String subBranchRev);

    /**
     * @return true if the revision is contained within this history
     */
    boolean containsRevision(String revision);
}
