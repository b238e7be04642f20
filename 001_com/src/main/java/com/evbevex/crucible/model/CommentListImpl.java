/*
 * Holds a review's comments in a hash set and works out counts from it. getCommentCount skips
 * deleted comments, while the stats also skip drafts and add up each comment's own reply count.
 * Removing a comment detaches it from its review and clears its fields before dropping it from the
 * set. The bulk delete paths first pass the same request down to every comment, then remove the
 * matching ones and hand them to CommentManager.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.managers.CommentManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommentListImpl implements CommentList {
    private Set<Comment> comments = new HashSet<Comment>();

    public void addComment(Comment comment) {
        comments.add(comment);
    }

    /**
     * Count the number of comments that aren't deleted.
     *
     * @return number of non-deleted comments
     */
    public int getCommentCount() {
        int count = 0;
        for (Comment comment : comments) {
            if (!comment.isDeleted()) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return map containing the comment stats
     */
    public Map<String, Integer> getCommentStats() {
        return getCommentStats(comments);
    }

    public HashMap<String, Integer> getCommentStats(Set<Comment> comments) {
        int pos = 0;
        int neg = 0;
        int neutral = 0;
        int replies = 0;

        for (Comment comment : comments) {
            // Negative is tested before positive, so a comment flagged as both counts once, as
            // negative. Example: a posted positive comment, a posted negative one with 2 replies
            // and a draft give total 2, positive 1, negative 1, neutral 0, replies 2.
            if ((!comment.isDeleted()) && (!comment.isDraft())) {
                replies += comment.getCommentCount();
                if (comment.isNegative()) {
                    neg++;
                } else if (comment.isPositive()) {
                    pos++;
                } else {
                    neutral++;
                }
            }
        }
        HashMap<String, Integer> stats = new HashMap<String, Integer>();
        stats.put("total", pos + neg + neutral);
        stats.put("positive", pos);
        stats.put("negative", neg);
        stats.put("neutral", neutral);
        stats.put("replies", replies);
        return stats;
    }

    public Set<Comment> getComments() {
        return comments;
    }

    public void setComments(Set<Comment> comments) {
        this.comments = comments;
    }

    public boolean removeComment(Comment comment) {
        comment.setReview(null);
        comment.clearFields();
        return comments.remove(comment);
    }

    public Comment getCommentById(Integer id) {
        for (Comment comment : comments) {
            if (comment.getId().equals(id)) {
                return comment;
            }
        }
        return null;
    }

    public void cleanUpComments() {
        cleanUpComments(null);
    }

    public void cleanUpComments(CrucibleUser user) {
        deleteComments(user, false);
    }

    public void deleteAllComments() {
        deleteComments(null, true);
    }

    public void deleteComments(CrucibleUser user, boolean deleteAll) {
        // Matches are gathered first and removed afterwards, because removing from a HashSet while
        // iterating it throws ConcurrentModificationException.
        Set<Comment> removeThese = new HashSet<Comment>();
        for (Comment comment : comments) {
            comment.deleteComments(user, deleteAll);
            // A null user matches every author, and without deleteAll only deleted or draft
            // comments are removed.
            if ((user == null || comment.getUser().equals(user)) && (deleteAll || comment.isDeleted() || comment.isDraft())) {
                removeThese.add(comment);
            }
        }

        for (Comment comment : removeThese) {
            // The review is captured before removeComment sets it to null, so CommentManager still
            // receives it.
            Review review = comment.getReview();
            removeComment(comment);
            CommentManager.deleteComment(comment, review);
        }
    }

}
