/*
 * Concrete review event that adds nothing to ReviewEventImpl beyond its own type.
 */
package com.atlassian.crucible.event;

import com.evbevex.crucible.model.Review;

public class ReviewCreatedEventImpl extends ReviewEventImpl {
    public ReviewCreatedEventImpl(Review review) {
        super(review);
    }
}
