/*
 * Handles an AJAX request to add or edit a general comment on a review within one transaction.
 * After the permission check and makeComment, a new comment is attached to the review. Non-draft
 * comments trigger a notification, and the created or updated event is then published.
 */
package com.evbevex.crucible.actions.comment;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.view.CommentDO;

import javax.annotation.Resource;

public class ReviewCommentAjaxAction extends BaseCommentAction implements AjaxResponse {
    private Comment comment;
    private CommentDO commentDO;
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;

    public Comment getComment() {
        return comment;
    }

    public CommentDO getCommentDO() {
        // Built on first use from the saved comment and the current user, then reused, so it
        // reflects the comment only when called after execute has set it.
        if (commentDO == null) {
            commentDO = new CommentDO(comment, getCurrentUser());
        }
        return commentDO;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public String execute() throws Exception {
         try {
            beginTx();

            if (!isAllowed()) {
                commitTx();
                setErrorMsg("Sorry  you're not authorized to add a comment to this review.");
                return ERROR;
            }

            comment = makeComment();

            if (comment == null) {
                commitTx();
                return ERROR;
            }

            // Edited comments already belong to the review, so only new ones are attached.
            if (newComment) {
                getReview().addComment(comment);
            }

            // notify people:
            if (!comment.isDraft()) {
                notificationManager.noteCommented(getReview(), comment);
            }

            sendCommentEvent(comment);
            commitTx();
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
