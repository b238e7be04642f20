/*
 * A review event that also carries a comment. The parent keeps the review's perm id and this class
 * wraps the comment's perm id; both are fixed at construction, so listeners receive ids rather
 * than model objects.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.Review;

public class ReviewCommentEventImpl extends ReviewEventImpl implements ReviewCommentEvent
{
    private final PermId<CommentData> commentPermId;

    public ReviewCommentEventImpl(Review review, Comment comment)
    {
        super(review);
        this.commentPermId = new PermId<CommentData>(comment.getPermaId());
    }

    @Override
    public PermId<CommentData> getCommentId()
    {
        return commentPermId;
    }
}
