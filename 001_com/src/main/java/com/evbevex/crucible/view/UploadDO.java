package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;

/**
 * An uploaded file of a review: whether it is in the review, and the upload it is diffed against.
 */
public class UploadDO {
    private final CrucibleRevision revision;
    private final boolean inReview;
    private final CrucibleRevision ancestor;

    public UploadDO(CrucibleRevision revision, boolean inReview, CrucibleRevision ancestor) {
        this.revision = revision;
        this.inReview = inReview;
        this.ancestor = ancestor;
    }

    public CrucibleRevision getRevision() {
        return revision;
    }

    public boolean isInReview() {
        return inReview;
    }

    public CrucibleRevision getAncestor() {
        return ancestor;
    }
}
