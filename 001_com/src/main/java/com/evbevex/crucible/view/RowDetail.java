/*
 * Holds one row of the review list. The constructor reads six fixed columns from a query result
 * array in a set order. The remaining fields are filled afterwards through setters. The counts are
 * primitive longs, so a count that was never set reads as 0.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleUser;

import java.util.Date;

/**
 * One row of the review list: the review's own columns plus the counts gathered by
 * ReviewManager.getReviewDetailsMap.
 */
public class RowDetail {
    private final Integer id;
    private final String name;
    private final String description;
    private final Date createDate;
    private final String stateName;
    private final CrucibleUser creator;
    private String permaId;
    private CrucibleUser author;
    private CrucibleUser moderator;
    /**
     * The count fields start at 0 and stay 0 unless their setter is called.
     */
    private long activeCount;
    private long completedCount;
    private long fileCount;
    private long reviewCommentCount;
    private long fileCommentCount;

    /**
     * row needs at least six entries, typed as cast and in this order: id, name, description,
     * create date, state name, creator. A shorter array throws ArrayIndexOutOfBoundsException, a
     * wrong type throws ClassCastException, and any extra entries are ignored.
     */
    public RowDetail(Object[] row) {
        this.id = (Integer) row[0];
        this.name = (String) row[1];
        this.description = (String) row[2];
        this.createDate = (Date) row[3];
        this.stateName = (String) row[4];
        this.creator = (CrucibleUser) row[5];
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public String getStateName() {
        return stateName;
    }

    public CrucibleUser getCreator() {
        return creator;
    }

    public String getPermaId() {
        return permaId;
    }

    public void setPermaId(String permaId) {
        this.permaId = permaId;
    }

    public CrucibleUser getAuthor() {
        return author;
    }

    public void setAuthor(CrucibleUser author) {
        this.author = author;
    }

    public CrucibleUser getModerator() {
        return moderator;
    }

    public void setModerator(CrucibleUser moderator) {
        this.moderator = moderator;
    }

    public long getActiveCount() {
        return activeCount;
    }

    /**
     * The Long is unboxed on assignment, so passing null throws NullPointerException. The same
     * holds for every count setter below.
     */
    public void setActiveCount(Long activeCount) {
        this.activeCount = activeCount;
    }

    public long getCompletedCount() {
        return completedCount;
    }

    public void setCompletedCount(Long completedCount) {
        this.completedCount = completedCount;
    }

    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(Long fileCount) {
        this.fileCount = fileCount;
    }

    public long getReviewCommentCount() {
        return reviewCommentCount;
    }

    public void setReviewCommentCount(Long reviewCommentCount) {
        this.reviewCommentCount = reviewCommentCount;
    }

    public long getFileCommentCount() {
        return fileCommentCount;
    }

    public void setFileCommentCount(Long fileCommentCount) {
        this.fileCommentCount = fileCommentCount;
    }
}
