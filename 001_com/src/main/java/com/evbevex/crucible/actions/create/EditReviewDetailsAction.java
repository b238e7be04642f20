/*
 * Applies a posted edit of a review's details: title, description, join setting, author,
 * moderator, reviewers, invitees and project. Setters collect the posted values. Execute checks
 * permission and the inputs, then, inside one transaction, compares each value with the review and
 * changes only what differs. It logs each change, notifies the people affected while the review is
 * in a review state, and publishes one update event if anything changed. Failures are reported
 * through the worked flag and errorMsg with the ajaxError result; otherwise the posted command is
 * returned as the result name.
 */
package com.evbevex.crucible.actions.create;

import com.atlassian.crucible.event.ReviewUpdatedEventImpl;
import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.InviteManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.rep.DbException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class EditReviewDetailsAction extends ReviewBaseAction implements AjaxResponse {

    @Resource(name="notificationManager")
    private NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public boolean isWorked() {
        return worked;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Prefixes each message with the acting user and the review's perma id, so callers start their
     * messages with a space.
     */
    private void log(String message) {
        LogManager.log(getCurrentUser().getDisplayName() + " altering " + getReview().getPermaId() + message);
    }

    public String getTitle() {
        return getReview().getName();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The project is looked up when the parameter is bound. Execute moves the review only if the
     * result is non-null and differs from its current project.
     */
    public void setProjectId(int projectId) {
        this.project = projectManager.getProjectById(projectId);
    }

    public Project getProject() {
        return project;
    }

    public String getDescription() {
        return getReview().getDescription();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CrucibleUser getIterationAuthor() {
        return getReview().getAuthor();
    }

    public void setNewAuthor(String author) {
        this.author = author;
    }

    public CrucibleUser getIterationModerator() {
        return getReview().getModerator();
    }

    public void setNewModerator(String moderator) {
        this.moderator = moderator;
    }

    /**
     * Names build up across calls, and a repeated name is kept once. Without this parameter the
     * set stays empty, which execute reads as removing every current reviewer.
     */
    public void setReviewers(String[] vals) {
        selectedReviewers.addAll(Arrays.asList(vals));
    }

    /**
     * Works like setReviewers; an empty set makes execute drop every current invitee.
     */
    public void setInvitees(String[] vals) {
        inviteReviewers.addAll(Arrays.asList(vals));
    }

    public boolean isAllowJoin() {
        return getReview().isAllowReviewerToJoin();
    }

    public void setAllowJoin(boolean allowJoin) {
        this.allowJoin = allowJoin;
    }


    /**
     * Pairs every user from getUsers, in that order, with whether that user is already a reviewer
     * of this review.
     */
    public Set getSelectedReviewers() throws DbException {
        final List<CrucibleUser> users = getUsers();
        Map<CrucibleUser, Boolean> reviewers = new LinkedHashMap<CrucibleUser, Boolean>();
        Set ar = getReview().getReviewers();
        for (CrucibleUser user : users) {
            reviewers.put(user, ar.contains(user));
        }
        return reviewers.entrySet();
    }

    public Set getInviteReviewers() throws DbException {
        return getReview().getInvitees();
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * True only for a posted value that differs from the current one. A null new value means not
     * posted and gives false. For example, ("A", null) gives true, ("A", "A") gives false and
     * ("A", "B") gives true.
     */
    private boolean changed(String newVal, String currentVal) {
        return newVal != null && (currentVal == null || !newVal.equals(currentVal));
    }

    public String execute() throws Exception {
        // Checked before any transaction starts, using the permission message of the
        // modifyReviewFiles action.
        if (!isFileModifiable()) {
            final UserActionManager userActionManager = UserActionManager.getInstance();
            this.errorMsg = userActionManager.getAction("action:modifyReviewFiles").getPermissionViolationMsg();
            this.worked = false;
            return "ajaxError";
        }

        try {
            beginTx();

            // No command means nothing to apply, so the empty transaction is committed and success
            // is shown.
            if (command == null) {
                commitTx();
                return "success";
            }

            // Refused before anything changes, as the page's error.
            String refusal = title != null && title.trim().length() == 0 ? "A review needs a title."
                    : author != null && CrucibleUserManager.getUserByName(author) == null ? "The author must be a known user."
                    : moderator != null && CrucibleUserManager.getUserByName(moderator) == null ? "The moderator must be a known user."
                    : null;
            // This return skips commitTx, leaving the open transaction to rollbackTxIfNotCommited
            // in the finally block.
            if (refusal != null) {
                errorMsg = refusal;
                worked = false;
                return "ajaxError";
            }

            boolean updated = false;

            if (changed(title, getReview().getName())) {
                log(" changing title to \"" + title + "\"");
                getReview().setName(title);
                updated = true;
            }

            if (changed(description, getReview().getDescription())) {
                log(" changing description to \"" + description + "\"");
                getReview().setDescription(description);
                updated = true;
            }

            // allowJoin is a primitive that is false unless posted, so a request without it turns
            // joining off on a review that allowed it.
            if (getReview().isAllowReviewerToJoin() != allowJoin) {
                log(" changing allow reviewers to join to \"" + allowJoin + "\"");
                getReview().setAllowReviewerToJoin(allowJoin);
                updated = true;
            }

            // The refusal check above rejects an unknown name, so newAuthor is non-null here.
            if (author != null) {

                final CrucibleUser newAuthor = CrucibleUserManager.getUserByName(author);
                if (!getReview().isAuthor(newAuthor)) {

                    // Notifications go out only in a review state, and the old author is told
                    // before setAuthor replaces them.
                    if(getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), newAuthor, "You have been assigned author of review " + getPermaId());
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), getReview().getAuthor() , "You have been replaced as author of review " + getPermaId() + " by " + newAuthor.getDisplayName());
                    }

                    log(" changing author to " + author);
                    getReview().setAuthor(newAuthor);
                    updated = true;
                }
            }

            if (moderator != null) {
                final CrucibleUser newModerator = CrucibleUserManager.getUserByName(moderator);
                if (!getReview().isModerator(newModerator)) {
                    // Same pattern as for the author: the new and the old moderator are both told,
                    // and the refusal check keeps newModerator non-null.
                    if(getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), newModerator, "You have been made moderator of review " + getPermaId());
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), getReview().getModerator() , "You have been replaced as moderator of review " + getPermaId() + " by " + newModerator.getDisplayName());
                    }

                    log(" changing moderator to " + moderator);
                    getReview().setModerator(newModerator);
                    updated = true;
                }
            }

            // take a copy to work on, since we are altering the set.
            Set<CrucibleUser> reviewers = new HashSet<CrucibleUser>();
            reviewers.addAll(getReview().getReviewers());
            // Removal runs over the snapshot, matching each user by user name against the posted
            // names.
            for (CrucibleUser user : reviewers) {
                if (!selectedReviewers.contains(user.getUserName())) {
                    getReview().removeReviewer(user);
                    updated = true;
                    log(" removing reviewer " + user.getUserName());
                    if(getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), user, "You have been removed as a reviewer in review " + getPermaId());
                    }
                }
            }

            // Names that resolve to no user are skipped without an error. The snapshot taken
            // before the removals decides who counts as new.
            for (String reviewer : selectedReviewers) {
                final CrucibleUser user = CrucibleUserManager.getUserByName(reviewer);
                if (user != null && !reviewers.contains(user)) {
                    getReview().addReviewer(user);
                    updated = true;
                    log(" adding reviewer " + reviewer);
                    if(getReview().getState().isReviewState()) {
                        notificationManager.noteGeneralMsg(getReview(), getCurrentUser(), user, "You have been added as a reviewer in review " + getPermaId());
                    }
                }
            }



            // take a copy to work on, since we are altering the set.
            Set<String> invitees = new HashSet<String>();
            invitees.addAll(getReview().getInvitees());
            // Each invitee missing from the posted list is removed and sent an uninvite email.
            for (String invitee : invitees) {
                if (!inviteReviewers.contains(invitee)) {
                    getReview().removeInviteReviewer(invitee);
                    updated = true;
                    InviteManager.sendUninviteEmail(invitee, getReview());
                    log(" removing reviewer " + invitee);
                }
            }

            // Each listed invitee not already invited is passed to inviteReviewer and marks the
            // review updated. Returned messages are only logged and do not fail the request.
            for (String address : inviteReviewers) {
                if (invitees.contains(address)) {
                    continue;
                }
                List<String> messages = InviteManager.inviteReviewer(address, getReview());
                updated = true;
                for (String message : messages) {
                    log(" error inviting user: " + message);
                }
            }

            // A failing project change returns ajaxError after earlier changes were made. With no
            // commit, the finally block handles the transaction.
            if (project != null && !project.equals(getReview().getProject())) {
                try {
                    getReview().changeProject(project);
                    updated = true;
                }
                catch (DbException e) {
                    errorMsg = "Problem getting Reviewers: " + e.getMessage();
                    worked = false;
                    return "ajaxError";
                }
            }

            // One event covers every change made by this request.
            if (updated) {
                eventManager.publishEvent(new ReviewUpdatedEventImpl(getReview()));
            }

            commitTx();

            // The posted command doubles as the result name.
            return command;
        }
        finally {
            rollbackTxIfNotCommited();
        }

    }


    private String title;
    private Project project;
    private String description;
    private String author;
    private String moderator;
    private boolean allowJoin;
    private Set<String> selectedReviewers = new HashSet<String>();
    private Set<String> inviteReviewers = new HashSet<String>();
    private String command;

    /**
     * These defaults read as success for the Ajax response until a failure path sets them.
     */
    private String errorMsg = "";
    private boolean worked = true;
}
