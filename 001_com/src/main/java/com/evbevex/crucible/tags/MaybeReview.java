package com.evbevex.crucible.tags;

import com.evbevex.crucible.model.Review;

/**
 * A review looked up for the current user: the review itself is handed out only when the user may
 * view it; its perma id is always available.
 */
public class MaybeReview {
    private final Review review;
    private final boolean allowed;

    public MaybeReview(Review review, boolean allowed) {
        this.review = review;
        this.allowed = allowed;
    }

    public Review getReview() {
        return allowed ? review : null;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getPermaId() {
        return review == null ? null : review.getPermaId();
    }
}
