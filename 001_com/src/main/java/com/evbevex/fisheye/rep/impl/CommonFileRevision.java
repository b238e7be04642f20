/*
 * Holds the state of one file revision as plain fields that callers set and then read back through
 * the FileRevision getters. Besides the simple setters, it derives a few values: a key from path
 * and revision, a Date from the millisecond timestamp, and the diff source, which prefers the
 * predecessor over the ancestor. The create*Hunk methods replace the hunk list with one hunk built
 * from the line counts, so lineCount, linesRemoved and the binary flag must be set before they are
 * called. Two temporary files carry serialised added and removed diff lines until the indexer
 * reads them.
 */
package com.evbevex.fisheye.rep.impl;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.AncestorLink;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public abstract class CommonFileRevision extends FileRevision {

    /**
     * Numeric revision id; the indexer writes it as the revision id field when it indexes
     * changesets and diff text for this revision.
     */
    private int revID;

    private AncestorLink ancestorLink;

    private Path path;
    private String revision;
    private String author;

    private String comment;
    private String branch;
    private boolean trunkLike;

    private long date;
    private long dateEnd;
    private boolean isBinary;
    private boolean isAdded;
    private boolean isDead;
    private boolean isCopy;
    private boolean isMove;
    private boolean isModify;

    private RevInfoKey copySource;
    /**
     * Final and created empty, so getCopyDestinations never returns null. addCopyDestination
     * appends in call order and keeps duplicates, and the getter returns this live list rather
     * than a copy.
     */
    private final List<RevInfoKey> copyDests = new LinkedList<RevInfoKey>();

    private RevInfoKey moveSource;
    private RevInfoKey moveDest;

    private int lineCount;
    private int linesAdded;
    private int linesRemoved;
    /**
     * Defaults to 1 until setFileType is called.
     */
    private int fileType = 1;

    /**
     * All three lists start as the shared immutable empty list, so callers must replace them
     * through the setters rather than add to what the getters return.
     */
    private List<String> tags = Collections.emptyList();
    private List<String> branches = Collections.emptyList();
    private List<Integer> reviewIds = Collections.emptyList();

    /**
     * Stays null until a create*Hunk method or setHunks(List) is called; getHunks returns it as it
     * is.
     */
    private List<Hunk> hunks;
    private RevInfoKey predecessor;
    private RevInfoKey ancestor;

    private String sourceName;

    protected CommonFileRevision(String name) {
        this.sourceName = name;
    }

    @Override
    public String getAncestorRevision() {
        // Returns null when no ancestor key is set; otherwise returns the revision string of that
        // key.
        String rev = null;
        if (ancestor != null) {
            rev = ancestor.getRev();
        }
        return rev;
    }

    public void setAncestor(RevInfoKey ancestor) {
        this.ancestor = ancestor;
    }


    public RevInfoKey getAncestor() {
        return ancestor;
    }

    @Override
    public RevInfoKey getRevInfoKey() {
        // Builds a new key on every call from the current path and revision, so later setPath or
        // setRevision calls change the result.
        return new RevInfoKey(this.getPath(), this.getRevision());
    }

    @Override
    public int getRevID() {
        return revID;
    }

    public void setRevID(int revID) {
        this.revID = revID;
    }

    @Override
    public AncestorLink getAncestorLink() {
        return ancestorLink;
    }

    public void setAncestorLink(AncestorLink ancestorLink) {
        this.ancestorLink = ancestorLink;
    }

    @Override
    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    @Override
    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    @Override
    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public boolean isTrunkLike() {
        return trunkLike;
    }

    public void setTrunkLike(boolean trunkLike) {
        this.trunkLike = trunkLike;
    }

    @Override
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public Date getDateValue() {
        // Wraps the stored milliseconds in a new Date on every call, so changing the returned Date
        // does not alter this revision.
        return new Date(getDate());
    }

    @Override
    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }

    @Override
    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean binary) {
        isBinary = binary;
    }

    @Override
    public boolean isAdded() {
        return isAdded;
    }

    public void setAdded(boolean added) {
        isAdded = added;
    }

    @Override
    public boolean isDead() {
        return isDead;
    }

    public void setDead(boolean deleted) {
        isDead = deleted;
    }

    @Override
    public boolean isCopy() {
        return isCopy;
    }

    public void setCopy(boolean copy) {
        isCopy = copy;
    }

    @Override
    public boolean isMove() {
        return isMove;
    }

    public void setMove(boolean move) {
        isMove = move;
    }

    public void setModify(boolean modify) {
        isModify = modify;
    }

    @Override
    public boolean isModify() {
        return isModify;
    }

    @Override
    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    @Override
    public int getLinesAdded() {
        return linesAdded;
    }

    public void setLinesAdded(int linesAdded) {
        this.linesAdded = linesAdded;
    }

    @Override
    public int getLinesRemoved() {
        return linesRemoved;
    }

    public void setLinesRemoved(int linesRemoved) {
        this.linesRemoved = linesRemoved;
    }

    @Override
    public List<String> getBranches() {
        return branches;
    }

    public void setBranches(List<String> branches) {
        this.branches = branches;
    }

    @Override
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    @Override
    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    @Override
    public RevInfoKey getCopySource() {
        return copySource;
    }

    public void setCopySource(RevInfoKey copySource) {
        this.copySource = copySource;
    }

    @Override
    public List<RevInfoKey> getCopyDestinations() throws DbException {
        return copyDests;
    }

    public void addCopyDestination(RevInfoKey key) {
        this.copyDests.add(key);
    }

    @Override
    public RevInfoKey getMoveSource() {
        return moveSource;
    }

    public void setMoveSource(RevInfoKey moveSource) {
        this.moveSource = moveSource;
    }

    @Override
    public RevInfoKey getMoveDestination() throws DbException {
        return moveDest;
    }

    public void setMoveDest(RevInfoKey moveDest) {
        this.moveDest = moveDest;
    }

    @Override
    public List<Integer> getReviewIds() {
        return reviewIds;
    }

    public void setReviewIds(List<Integer> reviewIds) {
        this.reviewIds = reviewIds;
    }

    @Override
    public List<Hunk> getHunks() {
        return hunks;
    }

    public void createDeletedHunk() {
        // Replaces any existing hunks with a single delete hunk sized by linesRemoved, so set
        // linesRemoved first. For example, linesRemoved 12 gives one hunk built from (1, 1, 12).
        setHunks(Hunk.createDeleteHunk(1, 1, getLinesRemoved()));
    }

    public void createAdditionHunk() {
        // For binary revisions the hunk list is left untouched, so it keeps whatever was set
        // before, possibly null.
        if (!isBinary()) {
            setHunks(Hunk.createAddHunk(1, 1, getLineCount()));
        }
    }

    public void createReplaceHunk(int previousCount) {
        // A binary replacement reuses the delete-hunk form with linesRemoved and ignores
        // previousCount. A text replacement builds one hunk from the previous and current line
        // counts: previousCount 40 and lineCount 55 give new Hunk(0, 0, 40, 55).
        if (isBinary()) {
            setHunks(Hunk.createDeleteHunk(1, 1, getLinesRemoved()));
        }
        else {
            setHunks(new Hunk(0, 0, previousCount, getLineCount()));
        }
    }

    private void setHunks(Hunk hunk) {
        // Always a new mutable list, so a list passed earlier through setHunks(List) is not
        // modified.
        this.hunks = new ArrayList<Hunk>();
        this.hunks.add(hunk);
    }

    public void setHunks(List<Hunk> hunks) {
        this.hunks = hunks;
    }

    public void setPredecessor(RevInfoKey predecessor) {
        this.predecessor = predecessor;
    }

    public RevInfoKey getPredecessor() {
        return predecessor;
    }

    /**
     * @returns the correct source for the diff information associated with this revision
     */
    @Override
    public RevInfoKey getDiffRevision() {
        // The predecessor wins when both keys are set, and the ancestor is only a fallback. The
        // result is null when neither is set.
        RevInfoKey key = getPredecessor();
        if (key == null) {
            key = getAncestor();
        }
        return key;
    }


    /**
     * Temporary files holding serialised added and removed diff lines; both stay null until set.
     */
    private File tmpDiffAddedFile;
    private File tmpDiffRemovedFile;


    /**
     * Serialised 'added' lines are stored in a temporary file.
     */
    public void setTmpDiffAddedFile(String string) {
        // The String overloads set the field directly and skip the overwrite logging that the File
        // overloads do; null clears the file.
        if (string == null) {
            this.tmpDiffAddedFile = null;
        }
        else {
            this.tmpDiffAddedFile = new File(string);
        }
    }

    public void setTmpDiffRemovedFile(String string) {
        if (string == null) {
            this.tmpDiffRemovedFile = null;
        }
        else {
            this.tmpDiffRemovedFile = new File(string);
        }
    }

    public void setTmpDiffAddedFile(File file) {
        // Logs at debug level only when a different file replaces an existing one, comparing by
        // path string. Setting the same path again, or setting the first file, logs nothing, and
        // the old file is not deleted here.
        if (tmpDiffAddedFile != null && (file == null || !tmpDiffAddedFile.toString().equals(file.toString()))) {
            Logs.APP_LOG.debug("overwriting file " + tmpDiffAddedFile + " with  " + file);
        }
        this.tmpDiffAddedFile = file;
    }

    public void setTmpDiffRemovedFile(File file) {
        if (tmpDiffRemovedFile != null && (file == null || !tmpDiffRemovedFile.toString().equals(file.toString()))) {
            Logs.APP_LOG.debug("overwriting file " + tmpDiffRemovedFile + " with  " + file);
        }
        this.tmpDiffRemovedFile = file;
    }

    /**
     * Serialised 'added' lines are stored in a temporary file.
     */
    public File getTmpDiffAddedFile() {
        return tmpDiffAddedFile;
    }

    public File getTmpDiffRemovedFile() {
        return tmpDiffRemovedFile;
    }
}
