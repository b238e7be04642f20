/*
 * Adds no methods to ReviewCommentEvent; its type alone marks a comment update.
 */
package com.atlassian.crucible.event;

public interface CommentUpdatedEvent extends ReviewCommentEvent {
}
