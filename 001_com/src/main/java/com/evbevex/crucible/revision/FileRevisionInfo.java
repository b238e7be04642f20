/*
 * Carries what a source reports about one file revision, built either with every field or with
 * only a path, revisions and details. DefaultContentManager.makeCrucibleRevision copies its fields
 * into a revision's details, and loopBackFRI builds one back from a stored revision. Every field
 * is final except the contents of the details map, which callers fill through getDetails.
 */
package com.evbevex.crucible.revision;

import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a review source knows about one file revision, handed to the content manager to make a
 * CrucibleRevision; extra source-specific values go into the details map.
 */
public class FileRevisionInfo {
    private final String branch;
    private final RevInfoKey diffRevision;
    private final String revision;
    private final String displayRevision;
    private final String author;
    private final String path;
    private final Date date;
    private final String comment;
    private final boolean dead;
    private final boolean binary;
    private final boolean dir;
    private final boolean annotatable;
    private final boolean added;
    private final boolean modified;
    private final boolean moved;
    private final boolean copied;
    /**
     * Null line counts mean none were supplied; makeCrucibleRevision then stores no linesAdded or
     * linesRemoved detail.
     */
    private final Integer linesAdded;
    private final Integer linesRemoved;
    /**
     * Created empty with each object and never replaced; getDetails hands out this same map, so
     * entries that callers put there stay with the object.
     */
    private final Map<String, String> details = new HashMap<String, String>();

    public FileRevisionInfo(String branch, RevInfoKey diffRevision, String revision, String displayRevision,
                            String author, String path, Date date, String comment, boolean dead, boolean binary,
                            boolean dir, boolean annotatable, boolean added, boolean modified, boolean moved,
                            boolean copied, Integer linesAdded, Integer linesRemoved) {
        this.branch = branch;
        this.diffRevision = diffRevision;
        this.revision = revision;
        this.displayRevision = displayRevision;
        this.author = author;
        this.path = path;
        this.date = date;
        this.comment = comment;
        this.dead = dead;
        this.binary = binary;
        this.dir = dir;
        this.annotatable = annotatable;
        this.added = added;
        this.modified = modified;
        this.moved = moved;
        this.copied = copied;
        this.linesAdded = linesAdded;
        this.linesRemoved = linesRemoved;
    }

    /**
     * A revision of a plugin's repository, known by its path, revision and details alone.
     */
    public FileRevisionInfo(String path, String revision, String displayRevision, Map<String, String> details) {
        // Every other field is null and every flag false, so makeCrucibleRevision stores "false"
        // for the six flag details and leaves out the null ones such as branch and comment.
        this(null, null, revision, displayRevision, null, path, null, null, false, false, false, false, false, false,
                false, false, null, null);
        // The given entries are copied into this object's own map; a null map throws here.
        this.details.putAll(details);
    }

    public String getBranch() {
        return branch;
    }

    public RevInfoKey getDiffRevision() {
        return diffRevision;
    }

    public String getRevision() {
        return revision;
    }

    public String getDisplayRevision() {
        return displayRevision;
    }

    public String getAuthor() {
        return author;
    }

    public String getPath() {
        return path;
    }

    public Date getDate() {
        return date;
    }

    public String getComment() {
        return comment;
    }

    public boolean isDead() {
        return dead;
    }

    public boolean isBinary() {
        return binary;
    }

    public boolean isDir() {
        return dir;
    }

    public boolean isAnnotatable() {
        return annotatable;
    }

    public boolean isAdded() {
        return added;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isMoved() {
        return moved;
    }

    public boolean isCopied() {
        return copied;
    }

    public Integer getLinesAdded() {
        return linesAdded;
    }

    public Integer getLinesRemoved() {
        return linesRemoved;
    }

    /**
     * Returns the live map, not a copy: changes made through it change this object.
     */
    public Map<String, String> getDetails() {
        return details;
    }
}
