/*
 * Ties a file revision, and optionally the revision it is compared from, to a review, together
 * with when it was added, its reviewed, further-action and scope states and its revision comments.
 * It builds a permanent id of "CFR-" plus the numeric id and parses that back. Cleanup picks
 * deleted or draft revision comments, optionally for one user, and removeComments deletes each one
 * through RevisionCommentManager and CommentManager after detaching it. deleteAllComments does the
 * same for every revision comment. Equality and hashing use only the id.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.RevisionCommentManager;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Links a file revision to the review it was added to.
 */
public class FileRevisionExtraInfo {

    // Perma Id
    public static final String PERMAID_PREFIX = "CFR-";

    // Review Scope Options
    public static final int SCOPE_REVIEW_ALL = 0;
    public static final int SCOPE_REVIEW_CHANGES = 1;

    // Tracking
    public static final int REVIEWED_NOT = -1;
    public static final int REVIEWED_ALL = 0;
    public static final int REVIEWED_CHANGES = 1;

    // Further Action
    public static final int FURTHER_ACTION_NO = 0;
    public static final int FURTHER_ACTION_YES = 1;
    public static final int FURTHER_ACTION_COMPLETED = 2;


    /**
     * The id is null until it is assigned, and equals and hashCode depend on it.
     */
    private Integer id;
    private Review review;
    private CrucibleRevision fileRevision;

    private CrucibleRevision fromRevision;
    private Date whenAdded;
    /**
     * reviewed, furtherAction and reviewScope start at REVIEWED_NOT, FURTHER_ACTION_NO and
     * SCOPE_REVIEW_ALL, and the constant groups above name their values.
     */
    private Integer reviewed = new Integer(REVIEWED_NOT);

    private Integer furtherAction = new Integer(FURTHER_ACTION_NO);

    private Integer reviewScope = new Integer(SCOPE_REVIEW_ALL);

    private Set<RevisionComment> revisionComments = new HashSet<RevisionComment>();

    private Integer frx_order;

    public FileRevisionExtraInfo() {
    }

    /**
     * Only the review, the add time and the file revision are set here, and the id and
     * fromRevision stay null.
     */
    public FileRevisionExtraInfo(Review review, CrucibleRevision fr, Date whenAdded) {
        this.review = review;
        this.whenAdded = whenAdded;
        setFileRevision(fr);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return the id with the perma id prefix
     */
    public String getPermaId() {
        return PERMAID_PREFIX + this.id;
    }

    /**
     * This takes the permanent id of a file revision review extra info and returns the Integer id
     *
     * @param permaId the permaid
     * @return Integer id or null
     */
    public static Integer getIdFromPermaId(String permaId) {
        // Example: "CFR-42" gives 42. A null value, a missing prefix or a non-numeric rest such as
        // "CFR-x" gives null instead of throwing.
        if (permaId == null || !permaId.startsWith(PERMAID_PREFIX)) {
            return null;
        }
        try {
            return new Integer(permaId.substring(PERMAID_PREFIX.length()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getFrx_order() {
        return frx_order;
    }

    public void setFrx_order(Integer frx_order) {
        this.frx_order = frx_order;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public CrucibleRevision getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision(CrucibleRevision crucibleRevision) {
        this.fileRevision = crucibleRevision;
    }

    public Set<RevisionComment> getRevisionComments() {
        return revisionComments;
    }

    /**
     * Returns true as soon as one revision comment is neither deleted nor a draft, and an empty
     * set gives false.
     */
    public boolean isAnyPostedComments() {
        for (RevisionComment rc : revisionComments) {
            if (!rc.isDeleted() && !rc.isDraft()) {
                return true;
            }
        }
        return false;
    }

    public Collection<CommentManager.CommentPair> getCommentPairs() {
        return CommentManager.createCommentPairs(revisionComments);
    }

    public void setRevisionComments(Set<RevisionComment> revisionComments) {
        this.revisionComments = revisionComments;
    }

    public void addRevisionComment(RevisionComment revisionComment) {
        revisionComments.add(revisionComment);
    }

    public void removeRevisionComment(RevisionComment revisionComment) {
        // The back-reference is cleared before removal so the revision comment no longer points at
        // this object.
        revisionComment.setFrx(null);
        revisionComments.remove(revisionComment);
    }

    public Date getWhenAdded() {
        return whenAdded;
    }

    public void setWhenAdded(Date whenAdded) {
        this.whenAdded = whenAdded;
    }

    public Integer getReviewed() {
        return reviewed;
    }

    public void setReviewed(Integer reviewed) {
        this.reviewed = reviewed;
    }

    public Integer getFurtherAction() {
        return furtherAction;
    }

    public void setFurtherAction(Integer furtherAction) {
        this.furtherAction = furtherAction;
    }

    public Integer getReviewScope() {
        return reviewScope;
    }

    public void setReviewScope(Integer reviewScope) {
        this.reviewScope = reviewScope;
    }

    public CrucibleRevision getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(CrucibleRevision fromRevision) {
        this.fromRevision = fromRevision;
    }

    /**
     * Cleans up revision comments
     */
    public void cleanUpRevisionComments() {
        cleanUpRevisionComments(null);
    }

    /**
     * Cleans up revision comments matching provided user
     */
    public void cleanUpRevisionComments(CrucibleUser user) {
        Set<RevisionComment> removeThese = new HashSet<RevisionComment>();
        for (RevisionComment rc : revisionComments) {
            // Each comment's own comments are cleaned up first, whether or not the revision
            // comment itself is removed.
            rc.getComment().cleanUpComments();
            // A null user matches every author, and only deleted or draft revision comments
            // qualify.
            if ((user == null || rc.getComment().getUser().equals(user)) && (rc.isDeleted() || rc.isDraft())) {
                removeThese.add(rc);
            }
        }
        removeComments(removeThese);
    }

    private void removeComments(Set<RevisionComment> removeThese) {
        for (RevisionComment rc : removeThese) {
            Comment comment = rc.getComment();
            // The review is read before any deletion step runs and is passed to CommentManager at
            // the end.
            Review review = comment.getReview();
            // For each item the order is: detach it from this set, delete the revision comment,
            // delete the comment's own comments, then delete the comment itself.
            removeRevisionComment(rc);
            RevisionCommentManager.deleteRevisionComment(rc);
            comment.deleteAllComments();
            CommentManager.deleteComment(comment, review);
        }
    }

    public void deleteAllComments() {
        // A copy is iterated because removeComments removes each entry from revisionComments, and
        // removing from a HashSet while iterating it throws ConcurrentModificationException.
        removeComments(new HashSet<RevisionComment>(revisionComments));
    }

    /**
     * Only compares ids for equality.
     *
     * @param o object to check equality against
     * @return true if they are equal
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An object without an id equals only itself, so two unsaved instances are never equal.
        if (id == null) {
            return false;
        }
        if (o == null || !(o instanceof FileRevisionExtraInfo)) {
            return false;
        }
        Integer oid = ((FileRevisionExtraInfo) o).getId();
        return oid != null && id.equals(oid);
    }

    public int hashCode() {
        if (id == null) {
            // Hashing an object without an id throws, so it needs an id before it goes into a
            // hash-based set or map.
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id.hashCode();
    }
}
