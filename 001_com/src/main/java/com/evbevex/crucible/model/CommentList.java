package com.evbevex.crucible.model;

import java.util.Map;
import java.util.Set;

/**
 * Something that holds comments: a review (its general comments) or a comment (its replies).
 */
public interface CommentList {
    void addComment(Comment comment);

    boolean removeComment(Comment comment);

    Comment getCommentById(Integer id);

    Set<Comment> getComments();

    void setComments(Set<Comment> comments);

    int getCommentCount();

    Map<String, Integer> getCommentStats();

    void cleanUpComments();

    void cleanUpComments(CrucibleUser user);

    void deleteAllComments();

    void deleteComments(CrucibleUser user, boolean deleteAll);
}
