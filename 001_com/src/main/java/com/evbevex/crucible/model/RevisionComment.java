/*
 * Attaches a Comment to a file revision and its file revision extra, optionally narrowed to a line
 * range. A null or empty range marks a comment on the whole revision, draft and deleted status
 * come from the wrapped comment, and equality and hashing use the database id.
 */
package com.evbevex.crucible.model;

import java.util.Date;

public class RevisionComment {

    /**
     * getPermaId appends the id, so id 7 gives "CMT:7" and a comment without an id gives
     * "CMT:null".
     */
    public static final String PERMAID_PREFIX = "CMT:";

    private Integer id;
    private Date createDate;
    private CrucibleRevision revision;
    private String lineRange;
    private Comment comment;

    private FileRevisionExtraInfo frx;

    public RevisionComment() {

    }

    /**
     * Links the comment to its file revision extra; the id, revision and comment are set
     * afterwards.
     */
    public RevisionComment(FileRevisionExtraInfo frx) {
        setFrx(frx);
    }

    public String getPermaId() {
        return PERMAID_PREFIX + id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public CrucibleRevision getRevision() {
        return revision;
    }

    public void setRevision(CrucibleRevision revision) {
        this.revision = revision;
    }

    public FileRevisionExtraInfo getFrx() {
        return frx;
    }

    public void setFrx(FileRevisionExtraInfo frx) {
        this.frx = frx;
    }

    public String getLineRange() {
        return lineRange;
    }

    public void setLineRange(String lineRange) {
        this.lineRange = lineRange;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    /**
     * Both null and the empty string count as no range.
     */
    public boolean isWholeRevisionComment() {
        return lineRange == null || lineRange.equals("");
    }

    /**
     * Delegates to the wrapped comment, which has to be set first.
     */
    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isDraft() {
        return comment.isDraft();
    }

    public boolean equals (Object o) {
        if ( this == o ) return true;
        if (id == null) return false;
        if(o != null && o instanceof RevisionComment){
            final Integer oid = ((RevisionComment) o).getId();
            return oid != null && id.equals(oid);
        }else{
            return false;
        }
    }

    /**
     * Throws until an id is assigned, so instances cannot go into hash-based collections before
     * then.
     */
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id;
    }
}
