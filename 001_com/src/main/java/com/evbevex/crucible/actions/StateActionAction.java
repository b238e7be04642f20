/*
 * Runs a state-changing command on the current review inside a transaction. The command arrives
 * through setCommand. Commands that need a second step return "confirm", and the confirm field
 * names the question. The answer commands arrive in a later request and are mapped back to the
 * real action. Completing and summarizing deal with draft comments first; other commands end in
 * ReviewManager.changeState, except deletion, which calls ReviewManager.deleteReview. The returned
 * string is the result name, often the command itself.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.model.AuthorizationException;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;

public class StateActionAction extends ReviewBaseAction {
    private String command;
    /**
     * Both defaults are message keys exposed by getErrorDescription and getError. A failed delete
     * replaces them with "error.general" and a literal message, and an AuthorizationException
     * replaces errorMsg with its own message.
     */
    private String errorMsg = "error.unauthorized.stateChange.description";
    private String error = "error.unauthorized.action";
    /**
     * Set only on paths that return "confirm": "drafts", "summary", "approve" or "delete" tells
     * the confirmation page which question to ask.
     */
    private String confirm;

    public String getConfirm() {
        return confirm;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorMsg;
    }

    @Override
    public String execute() throws Exception {
        try {
            // A return before commitTx, as after a failed delete or an AuthorizationException,
            // leaves the transaction to the rollback in the finally block.
            beginTx();
            Review review = getReview();
            State state = review.getState();

            // check if we have permission to perform this action.
            if (command.startsWith("action:")) {
                // Only commands with the "action:" prefix are checked here; a refusal commits and
                // returns "AccessError" with the default error keys.
                boolean hasPermission = ReviewUtil.canDoReviewAction(command, review);

                if (!hasPermission) {
                    commitTx();
                    return "AccessError";
                }
            }

            // Reviewer Completing a Review
            if (state.isReviewState() && command.equals("action:completeReview")) {
                int countDraft = CommentManager.countDraftComments(review, getCurrentUser());
                // With no drafts the reviewer is marked complete at once. With, say, 2 drafts the
                // command becomes "confirm", so that is the result name and confirm is "drafts".
                if (countDraft == 0) {
                    review.setReviewerComplete(getCurrentUser());
                    review.cleanupAllComments(getCurrentUser());
                } else {
                    confirm = "drafts";
                    command = "confirm";
                }
                commitTx();

                return command;
            }

            // Reviewer UnCompleting a Review
            if (state.isReviewState() && command.equals("action:uncompleteReview")) {
                review.setReviewerIncomplete(getCurrentUser());
                commitTx();

                return command;
            }

            // The two answers to the drafts question: one completes without publishing, the other
            // publishes the current user's drafts first; both report "action:completeReview".
            if (state.isReviewState() && command.equals("confirmCompleteDeleteDrafts")) {
                review.setReviewerComplete(getCurrentUser());
                review.cleanupAllComments(getCurrentUser());
                commitTx();
                return "action:completeReview";
            }

            if (state.isReviewState() && command.equals("confirmCompletePostDrafts")) {
                CommentManager.publishDraftComments(review, getCurrentUser());
                review.setReviewerComplete(getCurrentUser());
                review.cleanupAllComments(getCurrentUser());
                commitTx();
                return "action:completeReview";
            }

            if (state.isReviewState() && command.equals("action:summarizeReview")) {
                // Asks for confirmation when any reviewer is still active or the draft count,
                // queried with null instead of the current user, is above zero; otherwise it falls
                // through to the state change at the end.
                if (review.getCountActiveReviewers() > 0 || CommentManager.countDraftComments(review, null) > 0) {
                    commitTx();
                    confirm = "summary";
                    return "confirm";
                }
            }

            // The three summary answers become "action:summarizeReview" and reach the general
            // state change below; only the post-drafts answer does extra work here, publishing the
            // current user's drafts.
            if (command.equals("confirmSummarizePostDrafts")) {
                CommentManager.publishDraftComments(review, getCurrentUser());
                command = "action:summarizeReview";
            }

            if (command.equals("confirmSummarizeDeleteDrafts")) {
                command = "action:summarizeReview";
            }

            if (command.equals("confirmSummarizeNoDrafts")) {
                command = "action:summarizeReview";
            }

            // Approving with zero reviewers, and abandoning in every case, first asks for
            // confirmation; confirmApprove and confirmDelete are rewritten to the real commands.
            if (command.equals("action:approveReview") && review.getReviewers().size() == 0) {
                commitTx();
                confirm = "approve";
                return "confirm";
            }

            if (command.equals("confirmApprove")) {
                command = "action:approveReview";
            }

            if (command.equals("action:abandonReview")) {
                commitTx();
                confirm = "delete";
                return "confirm";
            }

            if (command.equals("confirmDelete")) {
                command = "action:abandonReview";
            }


            // Any command not handled above, rewritten ones included, goes to
            // ReviewManager.changeState, and the command string is the result name.
            if (!command.equals("action:deleteReview")) {
                ReviewManager.changeState(review, command, getCurrentUser());
                commitTx();

                return command;
            } else {
                // Deletion is allowed only in a dead state; otherwise the AuthorizationException
                // becomes "AccessError" with this message.
                if (!review.getState().isDeadState()) {
                    throw new AuthorizationException("Can't delete review in state " + review.getState().toString());
                }
                try {
                    ReviewManager.deleteReview(review);
                    commitTx();
                    return command;
                } catch (Exception e) {
                    Logs.APP_LOG.error("Error deleting review", e);
                    error = "error.general";
                    errorMsg = "There was a problem deleting this review (" + review.getPermaId() + ")" + e.getMessage();
                    return "error";
                }
            }
        } catch (AuthorizationException ae) {
            errorMsg = ae.getMessage();
            return "AccessError";
        } finally {
            rollbackTxIfNotCommited();
        }
    }

}
