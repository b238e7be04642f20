/*
 * Base class for review events. It passes Review.class to the event superclass as the source and
 * keeps only the review's perm id, wrapped once at construction and returned by getReviewId.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.event.Event;
import com.evbevex.crucible.model.Review;

public abstract class ReviewEventImpl extends Event implements ReviewEvent
{
    private final PermId<ReviewData> reviewId;

    public ReviewEventImpl(Review review)
    {
        super(Review.class);
        this.reviewId = new PermId<ReviewData>(review.getPermaId());
    }

    @Override
    public PermId<ReviewData> getReviewId()
    {
        return reviewId;
    }
}
