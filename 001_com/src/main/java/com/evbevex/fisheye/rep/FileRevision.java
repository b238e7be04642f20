/*
 * Abstract description of one revision of a file or directory: identity, dates, branches and tags,
 * kind of change, line counts, copy and move links, review ids, hunks and temporary diff files.
 * Subclasses supply the data, and the concrete methods derive from it: the changeset id defaults
 * to the revision string, isFile and isDir test the type code, and any non-binary revision counts
 * as annotatable. OldestFirstComparator gives a date-then-revision ordering.
 */
package com.evbevex.fisheye.rep;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.rep.impl.CommonFileRevisionInput;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Low level information about a revision of a file
 * 
 */
public abstract class FileRevision implements CommonFileRevisionInput {

    /**
     * Type codes returned by getFileType; isFile and isDir compare against them, so any other
     * value counts as neither.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_DIR = 2;

    /**
     * Sorts by getDate ascending and breaks ties by comparing revision strings as text. For
     * example, on the same date "1.10" sorts before "1.9", because '1' is less than '9' at the
     * third character.
     */
    public static class OldestFirstComparator implements Comparator<FileRevision> {
        public static final OldestFirstComparator INSTANCE = new OldestFirstComparator();
        public int compare(FileRevision first, FileRevision second) {
            long aDate = first.getDate();
            long bDate = second.getDate();
            if (aDate < bDate) {
                return -1;
            } else if (aDate > bDate) {
                return 1;
            } else {
                return first.getRevision().compareTo(second.getRevision());
            }
        }
    }

    /**
     * @return the revision id
     */
    public abstract String getRevision();

    /**
     * @return the ancestor revision id
     */
    public abstract String getAncestorRevision();

    public abstract RevInfoKey getDiffRevision();

    public abstract AncestorLink getAncestorLink();

    public abstract Path getPath();

    public abstract String getComment();

    /**
     * @return the author 
     */
    public abstract String getAuthor();

    public abstract long getDate();

    public abstract long getDateEnd();

    public abstract List<String> getBranches();

    public abstract List<String> getTags();

    public abstract int getRevID();

    public abstract String getBranch();

    /**
     * @return true if changes in this FileRevision make sense for the main trunk
     * @see AncestorLink
     */
    public abstract boolean isTrunkLike();

    public abstract boolean isBinary();

    public abstract boolean isDead();

    public abstract boolean isAdded();

    public abstract boolean isCopy();

    public abstract boolean isMove();

    public abstract boolean isModify();

    public abstract int getLinesAdded();

    public abstract int getLinesRemoved();

    public abstract int getLineCount();

    public abstract Date getDateValue();

    /**
     * Returns the revision string unless a subclass overrides it.
     */
    public String getChangeSetId() {
        return getRevision();
    }

    public abstract RevInfoKey getRevInfoKey();

    public abstract RevInfoKey getCopySource();

    public abstract List<RevInfoKey> getCopyDestinations() throws DbException;

    public abstract RevInfoKey getMoveSource();

    public abstract RevInfoKey getMoveDestination() throws DbException;

    public abstract int getFileType();

    public boolean isFile() {
        return getFileType() == TYPE_FILE;
    }

    public boolean isDir() {
        return getFileType() == TYPE_DIR;
    }

    /**
     * Depends only on isBinary; dead, directory and deleted revisions are not excluded here.
     */
    public boolean isAnnotatable() {
        return !isBinary();
    }

    public abstract List<Integer> getReviewIds();

    public abstract List<Hunk> getHunks();

    public abstract File getTmpDiffAddedFile();

    public abstract File getTmpDiffRemovedFile();
}
