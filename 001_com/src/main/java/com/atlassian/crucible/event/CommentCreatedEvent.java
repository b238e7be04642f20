/*
 * Adds no methods to ReviewCommentEvent; its type alone sets it apart from the other comment
 * events.
 */
package com.atlassian.crucible.event;

public interface CommentCreatedEvent extends ReviewCommentEvent {
}
