/*
 * Handles an AJAX request to post a reply to an existing comment within one transaction. It checks
 * permission and builds the reply through makeComment. It then loads the parent by replyToId,
 * refuses it if it is missing or deleted, and links the two comments both ways. Finally it
 * notifies for non-draft replies and publishes the comment event.
 */
package com.evbevex.crucible.actions.comment;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.notification.NotificationManager;

import javax.annotation.Resource;

public class ReplyAjaxAction extends BaseCommentAction implements AjaxResponse {
    private Integer replyToId;
    private Comment reply;
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;


    public Integer getReplyToId() {
        return replyToId;
    }

    public void setReplyToId(Integer replyToId) {
        this.replyToId = replyToId;
    }

    public Comment getReply() {
        return reply;
    }

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public String execute() throws Exception {
        try {
            beginTx();

            // Refusals made before makeComment has changed anything commit the unchanged
            // transaction, so the finally block finds nothing to roll back.
            if (!isAllowed()) {
                commitTx();
                setErrorMsg("Sorry you're not authorized to add a reply to this comment.");
                return ERROR;
            }

            reply = makeComment();

            if (reply == null) {
                commitTx();
                return ERROR;
            }

            Comment comment = CommentManager.getById(replyToId);
            if (comment == null) {
                // By this point the reply may already have been created, so these failures roll
                // back to discard it.
                rollbackTxIfNotCommited();
                setErrorMsg("Can't find the comment you are replying to, it may have been deleted.");
                return ERROR;
            }

            if (comment.isDeleted()) {
                rollbackTxIfNotCommited();
                setErrorMsg("Sorry this comment has been deleted. (Please reload the page for updates)");
                return ERROR;
            }

            reply.setReplyToComment(comment);
            // The link is set on both sides: the reply points at its parent, and the parent lists
            // the reply.
            comment.addComment(reply);

            if (!reply.isDraft()) {
                notificationManager.noteReplied(getReview(), comment, reply);
            }
            sendCommentEvent(reply);

            commitTx();
            return SUCCESS;
        } finally {
            // Rolls back if an exception left the transaction neither committed nor rolled back.
            rollbackTxIfNotCommited();
        }
    }
}
