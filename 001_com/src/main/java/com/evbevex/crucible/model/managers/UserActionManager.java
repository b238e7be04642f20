/*
 * Keeps one shared registry of the review actions a permission scheme can grant, and seeds the
 * default scheme with its grants. The private constructor fills an insertion-ordered map once,
 * getInstance hands out the single instance, and getAction and getActions read from that map.
 * checkAndCreateDefaultPS is static and never touches the registry. It works through
 * PermissionManager, the ReviewManager role constants and the returned PermissionScheme, and its
 * action names are literal strings that must match the keys registered in the constructor.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.PermissionScheme;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The actions users can be granted in a permission scheme, and the default scheme's grants.
 */
public class UserActionManager {

    /**
     * Immutable description of one action: the key used in grants, the label shown for it, and the
     * text explaining that the user lacks permission for it.
     */
    public static class Action {
        private final String name;
        private final String displayName;
        private final String permissionViolationMsg;

        public Action(String name, String displayName, String permissionViolationMsg) {
            this.name = name;
            this.displayName = displayName;
            this.permissionViolationMsg = permissionViolationMsg;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getPermissionViolationMsg() {
            return permissionViolationMsg;
        }

        /**
         * Returns the key rather than the label, so an action that is logged or concatenated reads
         * as action:viewReview, not View.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Created on the first call to getInstance and reused afterwards; that method's lock guards
     * it.
     */
    private static UserActionManager instance;

    /**
     * Keyed by action name. LinkedHashMap keeps the order of the add calls, so getActions lists
     * View first and Uncomplete last.
     */
    private final Map<String, Action> actions = new LinkedHashMap<String, Action>();

    /**
     * Registers all fifteen actions. The constructor is private, so the registry can only be
     * reached through getInstance.
     */
    private UserActionManager() {
        add("action:viewReview", "View", "You do not have permission to view this review.");
        add("action:createReview", "Create", "You do not have permission to create reviews in this project.");
        add("action:commentOnReview", "Comment", "You do not have permission to comment on this review.");
        add("action:modifyReviewFiles", "Edit Review Details", "You do not have permission to change this review.");
        add("action:submitReview", "Submit", "You do not have permission to submit this review for approval.");
        add("action:approveReview", "Approve", "You do not have permission to approve this review.");
        add("action:rejectReview", "Reject", "You do not have permission to reject this review.");
        add("action:summarizeReview", "Summarize", "You do not have permission to summarize this review.");
        add("action:closeReview", "Close", "You do not have permission to close this review.");
        add("action:reopenReview", "Reopen", "You do not have permission to reopen this review.");
        add("action:abandonReview", "Abandon", "You do not have permission to abandon this review.");
        add("action:recoverReview", "Recover", "You do not have permission to recover this review.");
        add("action:deleteReview", "Delete", "You do not have permission to delete this review.");
        add("action:completeReview", "Complete", "You do not have permission to complete this review.");
        add("action:uncompleteReview", "Uncomplete", "You do not have permission to uncomplete this review.");
    }

    /**
     * Calling this twice with one name would replace the earlier Action, while the entry keeps its
     * first position in the map.
     */
    private void add(String name, String displayName, String msg) {
        actions.put(name, new Action(name, displayName, msg));
    }

    /**
     * Synchronized so that two threads making the first call at the same moment cannot each build
     * a registry.
     */
    public static synchronized UserActionManager getInstance() {
        if (instance == null) {
            instance = new UserActionManager();
        }
        return instance;
    }

    /**
     * Returns null for any name that was never registered, such as a misspelt key.
     */
    public Action getAction(String name) {
        return actions.get(name);
    }

    /**
     * Gives a read-only live view of the map values, in registration order. Callers cannot add or
     * remove actions through it.
     */
    public Collection<Action> getActions() {
        return Collections.unmodifiableCollection(actions.values());
    }

    /**
     * Creates the default permission scheme with its standard grants when it does not exist yet.
     */
    public static void checkAndCreateDefaultPS() {
        // Returns early when a default scheme already exists, so calling this again adds no
        // grants.
        if (PermissionManager.getDefaultPermissionScheme() != null) {
            return;
        }
        PermissionScheme ps = PermissionManager.createDefaultPS();
        // Anonymous users may only view, while all logged-in users may view, create and comment.
        ps.addAnonAction("action:viewReview");
        for (String a : new String[]{"action:viewReview", "action:createReview", "action:commentOnReview"}) {
            ps.addAllUsersAction(a);
        }
        // Role grants are keyed by each role object's getName value, not by a literal string.
        String author = ReviewManager.AUTHOR.getName();
        String moderator = ReviewManager.MODERATOR.getName();
        String reviewer = ReviewManager.REVIEWER.getName();
        String creator = ReviewManager.CREATOR.getName();
        for (String a : new String[]{"action:modifyReviewFiles", "action:submitReview", "action:abandonReview"}) {
            ps.addReviewRoleAction(author, a);
        }
        // The moderator gets the widest set, nine actions: editing details, approve, reject,
        // summarize, close, reopen, abandon, recover and delete.
        for (String a : new String[]{"action:modifyReviewFiles", "action:approveReview", "action:rejectReview",
                "action:summarizeReview", "action:closeReview", "action:reopenReview", "action:abandonReview",
                "action:recoverReview", "action:deleteReview"}) {
            ps.addReviewRoleAction(moderator, a);
        }
        // Reviewers are granted only complete and uncomplete.
        for (String a : new String[]{"action:completeReview", "action:uncompleteReview"}) {
            ps.addReviewRoleAction(reviewer, a);
        }
        // The creator gets the author's three actions plus recover and delete, five in all.
        for (String a : new String[]{"action:modifyReviewFiles", "action:submitReview", "action:abandonReview",
                "action:recoverReview", "action:deleteReview"}) {
            ps.addReviewRoleAction(creator, a);
        }
    }
}
