package com.atlassian.crucible.event;

/**
 * Adds no methods to ReviewCommentEvent; its type alone marks a comment deletion.
 */
public interface CommentDeletedEvent extends ReviewCommentEvent {
}
