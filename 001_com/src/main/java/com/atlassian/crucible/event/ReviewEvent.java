/*
 * Root event type: every review event exposes the review's permanent id, typed to ReviewData.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;

public interface ReviewEvent {
    PermId<ReviewData> getReviewId();
}
