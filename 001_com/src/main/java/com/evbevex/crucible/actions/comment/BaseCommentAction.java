/*
 * Shared base for the AJAX actions that create or edit a comment on a review. Request setters fill
 * in the text, draft and defect flags and the target comment id. makeComment then either creates a
 * new comment or loads the caller's own existing one, logs the change, and applies the draft,
 * defect and metrics fields; on any refusal it returns null and sets an error message. It also
 * sets newComment, which sendCommentEvent reads to choose between the updated and created events,
 * so makeComment must run first.
 */
package com.evbevex.crucible.actions.comment;

import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.util.StringUtil;

/**
 * Base Action for creating and editing comments over AJAX
 */
public class BaseCommentAction extends ReviewBaseAction implements AjaxResponse {
    protected String newText;
    protected boolean draft = false;
    protected boolean defect = false;
    private String errorMsg = "";
    private Integer commentId;
    protected boolean newComment = false;
    private boolean worked = true;

    public String getNewText() {
        return newText;
    }

    public void setNewText(String newText) {
        // Text is stored trimmed, so whitespace-only input becomes empty and is refused by
        // makeComment.
        this.newText = newText.trim();
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setDefect(String[] defect) {
        // Only the first submitted value is read; anything other than "true" (case-insensitive)
        // gives false.
        this.defect = Boolean.valueOf(defect[0]);
    }

    public boolean isWorked() {
        return worked;
    }

    public boolean isAllowed() {
        return getReview().checkWriteAccess(getCurrentUser())
                && ReviewUtil.canDoReviewAction("action:commentOnReview", getReview());
    }

    protected void setWorked(boolean worked) {
        this.worked = worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    protected void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        // A non-empty message marks the action as failed; an empty or null one marks it as worked.
        this.worked = StringUtil.nullOrEmpty(errorMsg);
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }

    protected Comment makeComment() throws Exception {
        // A comment without any text is no go...
        if (newText == null || newText.equals("")) {
            setErrorMsg("Your comment wasn't added because no text was provided.");
            return null;
        }

        Comment comment;
        // A null id or -1 means a new comment; any other id names an existing comment to edit.
        if (commentId == null || commentId == -1) {
            comment = CommentManager.createComment(newText, getReview(), getCurrentUser());
            newComment = true;
        } else {
            comment = CommentManager.getById(commentId);
            newComment = false;
        }

        if (comment == null) {
            if (newComment) {
                setErrorMsg("There was a problem creating a new comment.");
            } else {
                setErrorMsg("There was a problem getting the comment to edit.");
            }
            return null;
        }

        if (!newComment) {
            // Edits are refused for anonymous callers and for comments owned by another user.
            if (getCurrentUser() == null || !comment.getUser().getUserName().equals(getCurrentUser().getUserName())) {
                setErrorMsg("You can only edit your own comments.");
                return null;
            }
            if (!comment.isDraft()) { // avoid logging edits to draft comments
                // This runs before setMessage, so the log records both the old and the new text.
                LogManager.log(getPermaId() + ": " + comment.getUser().getUserName() + " changed comment " + comment.getId()
                        + ": \"" + comment.getMessage() + "\" to \"" + newText + "\"");
            }

            comment.setMessage(newText);

            if (draft && !comment.isDraft()) {
                LogManager.log(getPermaId() + ": " + comment.getUser().getUserName() + " changed comment back to draft.");
            }
        } else {
            if (!draft) {
                LogManager.log(getPermaId() + ": " + comment.getUser().getUserName() + " added comment " + comment.getId());
            }
        }

        // Saving undeletes the comment, and the request's draft flag overrides its previous state,
        // so a published comment can be turned back into a draft.
        comment.setDeleted(false);
        comment.setDraft(draft);
        comment.setDefectRaised(defect);
        // Defect comments get the configured metric fields only when a valid metrics config
        // exists; non-defect comments have their fields cleared.
        if (defect) {
            MetricsConfig mc = getMetricsConfig();
            if (mc != null && mc.isValid()) {
                addFields(comment, mc.getCommentFields());
            }
        } else {
            comment.clearFields();
        }
        return comment;
    }

    protected void sendCommentEvent(Comment comment) {
        if (!newComment) {
            eventManager.publishEvent(new CommentUpdatedEventImpl(getReview(), comment));
        } else {
            CommentManager.publishCommentCreatedEvent(comment);
        }
    }
}
