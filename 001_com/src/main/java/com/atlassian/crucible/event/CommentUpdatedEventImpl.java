/*
 * Marks an edit to a review comment; the parent constructor stores both the review perm id and the
 * comment perm id.
 */
package com.atlassian.crucible.event;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

public class CommentUpdatedEventImpl extends ReviewCommentEventImpl implements CommentUpdatedEvent
{

    public CommentUpdatedEventImpl(Review review, Comment comment)
    {
        super(review, comment);
    }
}
