/*
 * Records one user's part in one review: role flags, whether the user has finished the whole
 * review, when the user last read it, and which file revision extras the user has finished. The
 * setters keep the reviewer role apart from the author and moderator roles, while author and
 * moderator can be held together. Equality and hashing use the database id.
 */
package com.evbevex.crucible.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A review participant.
 */
public class ReviewParticipant {
    private Integer id;

    private Review review;
    private CrucibleUser user = null;
    private boolean author = false;
    private boolean moderator = false;
    private boolean reviewer = false;
    /**
     * Set and cleared by Review.setReviewerComplete and setReviewerIncomplete, and used to split
     * reviewers into active and completed ones.
     */
    private boolean allComplete = false;
    private Date lastRead = null;

    /**
     * Raw set of finished file revision extras, created on first access by getCompletedFrxs.
     */
    private Set completedFrxs;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public CrucibleUser getUser() {
        return user;
    }

    public void setUser(CrucibleUser user) {
        this.user = user;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public boolean isAuthor() {
        return author;
    }

    /**
     * Granting author clears reviewer; revoking it leaves the other flags as they are.
     */
    public void setAuthor(boolean author) {
        this.author = author;
        if (author)
            reviewer = false;
    }

    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
        if (moderator)
            reviewer = false;
    }

    public boolean isReviewer() {
        return reviewer;
    }

    /**
     * Granting reviewer clears both author and moderator.
     */
    public void setReviewer(boolean reviewer) {
        this.reviewer = reviewer;
        if (reviewer) {
            moderator = false;
            author = false;
        }
    }

    public boolean isAllComplete() {
        return allComplete;
    }

    public void setAllComplete(boolean allComplete) {
        this.allComplete = allComplete;
    }

    public Date getLastRead() {
        return lastRead;
    }

    public void setLastRead(Date lastRead) {
        this.lastRead = lastRead;
    }

    public Set getCompletedFrxs() {
        if (completedFrxs == null) {
            completedFrxs = new HashSet();
        }

        return completedFrxs;
    }

    public void setCompletedFrxs(Set completedFrxs) {
        this.completedFrxs = completedFrxs;
    }

    /**
     * Adding an extra that is already present, or removing one that is absent, changes nothing.
     */
    public void completeFrx(FileRevisionExtraInfo frx, boolean complete) {
        if (complete) {
            this.getCompletedFrxs().add(frx);
        } else if (getCompletedFrxs().contains(frx)) {
            getCompletedFrxs().remove(frx);
        }
    }

    public String toString() {
        return getId() + ": " + getUser().getUserName() + " - " + super.toString();
    }

    public boolean equals (Object o) {
        if ( this == o ) return true;
        if (id == null) return false;
        if(o != null && o instanceof ReviewParticipant){
            final Integer oid = ((ReviewParticipant) o).getId();
            return oid != null && id.equals(oid);
        }else{
            return false;
        }
    }

    /**
     * Throws until an id is assigned, so a participant needs its id before it goes into a hash set
     * such as Review's participants.
     */
    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id.hashCode();
    }
}
