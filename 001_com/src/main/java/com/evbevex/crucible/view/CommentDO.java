/*
 * Pairs a Comment with the user viewing it. The comment's own fields are passed through unchanged,
 * and isMine compares the viewer against the comment's author.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;

import java.util.Date;

/**
 * A comment as the current user sees it.
 */
public class CommentDO {
    private final Comment comment;
    private final CrucibleUser currentUser;

    public CommentDO(Comment comment, CrucibleUser currentUser) {
        this.comment = comment;
        this.currentUser = currentUser;
    }

    public Comment getComment() {
        return comment;
    }

    public Integer getId() {
        return comment.getId();
    }

    public String getMessage() {
        return comment.getMessage();
    }

    public CrucibleUser getUser() {
        return comment.getUser();
    }

    public Date getCreateDate() {
        return comment.getCreateDate();
    }

    public boolean isDraft() {
        return comment.isDraft();
    }

    public boolean isDeleted() {
        return comment.isDeleted();
    }

    public boolean isMine() {
        // A null current user makes isMine false for every comment; otherwise CrucibleUser.equals
        // decides, and the comment's user may itself be null.
        return currentUser != null && currentUser.equals(comment.getUser());
    }
}
