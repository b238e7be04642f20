package com.evbevex.crucible.fisheye;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * A queued request to reindex one file revision of a review in its repository's Crucible index.
 */
public class CrucibleReindexMessage {
    private Integer id;
    private Integer reviewId;
    private CrucibleRevision fileRevision;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getReviewId() {
        return reviewId;
    }

    public void setReviewId(Integer reviewId) {
        this.reviewId = reviewId;
    }

    public CrucibleRevision getFileRevision() {
        return fileRevision;
    }

    public void setFileRevision(CrucibleRevision fileRevision) {
        this.fileRevision = fileRevision;
    }
}
