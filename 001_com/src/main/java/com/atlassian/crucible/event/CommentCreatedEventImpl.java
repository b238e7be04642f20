/*
 * Concrete comment-created event that passes its review and comment to ReviewCommentEventImpl and
 * adds no state of its own.
 */
package com.atlassian.crucible.event;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

public class CommentCreatedEventImpl extends ReviewCommentEventImpl implements CommentCreatedEvent {
    public CommentCreatedEventImpl(Review review, Comment comment) {
        super(review, comment);
    }
}
