/*
 * Marks the deletion of a review comment; the parent constructor stores both the review perm id
 * and the comment perm id.
 */
package com.atlassian.crucible.event;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

public class CommentDeletedEventImpl extends ReviewCommentEventImpl implements CommentDeletedEvent
{
    public CommentDeletedEventImpl(Review review, Comment comment)
    {
        super(review, comment);
    }
}
