/*
 * Read-only view of a comment: its permanent id as a string, message, author and draft flag.
 */
package com.atlassian.crucible.spi.data;

public interface CommentData {
    String getPermaIdAsString();

    String getMessage();

    UserData getUser();

    boolean isDraft();
}
