/*
 * A review event that also exposes the permanent id of the comment involved, typed to CommentData.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;

public interface ReviewCommentEvent extends ReviewEvent {
    PermId<CommentData> getCommentId();
}
