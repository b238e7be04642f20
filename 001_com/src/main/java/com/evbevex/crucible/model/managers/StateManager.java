/*
 * Builds one fixed review life cycle when the class loads. In order, the private constructor
 * creates seven states, each tied to a States value and a MetaState group, then the transitions
 * between them with action names and labels, then the roles notified when a state is entered. A
 * map with lower-cased keys backs the name lookups, and a separate Unknown state is returned for
 * names that match nothing. All access goes through INSTANCE, and getStates hands out only a
 * read-only view.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.State;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The review life cycle: the states a review passes through, the actions that move it between
 * them, and who is told when a review enters each state.
 */
public class StateManager {
    public enum States {
        NONE_STATE, DRAFT_STATE, APPROVAL_STATE, REVIEW_STATE, SUMMARIZE_STATE, CLOSED_STATE, DEAD_STATE, REJECTED_STATE
    }

    public enum MetaState {
        DRAFT, OPEN, CLOSED, TRASH
    }

    public static final StateManager INSTANCE = new StateManager();

    /**
     * Keys are lower-cased with Locale.US and include Unknown. The list holds only the seven real
     * states, in the order they were added.
     */
    private final Map<String, State> statesByName = new LinkedHashMap<String, State>();
    private final List<State> states = new ArrayList<State>();
    /**
     * Has no MetaState, so it never appears in the open or closed name arrays, and no transitions
     * are ever added to it.
     */
    private final State unknown = new State("Unknown", "Unknown", States.NONE_STATE, null);
    private final State draft;
    private final State approval;
    private final State review;
    private final State summarize;
    private final State closed;
    private final State dead;
    private final State rejected;

    private StateManager() {
        draft = add(new State("Draft", "Draft", States.DRAFT_STATE, MetaState.DRAFT));
        approval = add(new State("Approval", "Pending Approval", States.APPROVAL_STATE, MetaState.OPEN));
        review = add(new State("Review", "Under Review", States.REVIEW_STATE, MetaState.OPEN));
        summarize = add(new State("Summarize", "Summarize", States.SUMMARIZE_STATE, MetaState.OPEN));
        closed = add(new State("Closed", "Closed", States.CLOSED_STATE, MetaState.CLOSED));
        rejected = add(new State("Rejected", "Rejected", States.REJECTED_STATE, MetaState.CLOSED));
        dead = add(new State("Dead", "Abandoned", States.DEAD_STATE, MetaState.TRASH));
        // Unknown goes into the map but not into the list, so name lookups can reach it while
        // getStates and the name arrays leave it out.
        statesByName.put(unknown.getName().toLowerCase(Locale.US), unknown);

        // Transitions are keyed by action name, and one action can start from several states:
        // approveReview leaves both Draft and Approval.
        draft.addTransition(approval, "action:submitReview", "Submit for Approval");
        draft.addTransition(review, "action:approveReview", "Approve");
        draft.addTransition(dead, "action:abandonReview", "Abandon");

        approval.addTransition(review, "action:approveReview", "Approve");
        approval.addTransition(rejected, "action:rejectReview", "Reject");
        approval.addTransition(dead, "action:abandonReview", "Abandon");

        rejected.addTransition(draft, "action:reopenReview", "Reopen");
        rejected.addTransition(dead, "action:abandonReview", "Abandon");

        // The only transition given a script; it names ActionManager.DELETE_DRAFT_COMMENTS.
        review.addTransition(summarize, "action:summarizeReview", "Summarize").addScript(ActionManager.DELETE_DRAFT_COMMENTS);
        review.addTransition(dead, "action:abandonReview", "Abandon");

        summarize.addTransition(closed, "action:closeReview", "Close");
        summarize.addTransition(review, "action:reopenReview", "Reopen");
        summarize.addTransition(dead, "action:abandonReview", "Abandon");

        // Closed can only be reopened into Review. It has no Abandon transition, unlike Draft,
        // Approval, Rejected, Review and Summarize.
        closed.addTransition(review, "action:reopenReview", "Reopen");

        // Dead's only exit is Recover, which always goes to Draft whichever state the review was
        // abandoned from.
        dead.addTransition(draft, "action:recoverReview", "Recover");

        // Draft gets no notification roles here, so entering Draft notifies no one. Approval
        // notifies only the moderator.
        approval.addStateChangeNotifactionRole(ReviewManager.MODERATOR);
        notifyAll(review);
        summarize.addStateChangeNotifactionRole(ReviewManager.MODERATOR);
        summarize.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        notifyAll(closed);
        rejected.addStateChangeNotifactionRole(ReviewManager.CREATOR);
        rejected.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        notifyAll(dead);
    }

    private State add(State s) {
        states.add(s);
        statesByName.put(s.getName().toLowerCase(Locale.US), s);
        return s;
    }

    /**
     * Adds all four review roles. Review, Closed and Dead use it.
     */
    private static void notifyAll(State s) {
        s.addStateChangeNotifactionRole(ReviewManager.MODERATOR);
        s.addStateChangeNotifactionRole(ReviewManager.AUTHOR);
        s.addStateChangeNotifactionRole(ReviewManager.REVIEWER);
        s.addStateChangeNotifactionRole(ReviewManager.CREATOR);
    }

    public List<State> getStates() {
        return Collections.unmodifiableList(states);
    }

    /**
     * Names match case-insensitively; an unknown name gives the Unknown state.
     */
    public State getStateByName(String name) {
        // A null name and an unmatched name both give Unknown, so callers never get null. The
        // Unknown state's own name is also a key, so looking it up returns the same object as a
        // miss.
        State s = name == null ? null : statesByName.get(name.toLowerCase(Locale.US));
        return s == null ? unknown : s;
    }

    public boolean isStateName(String name) {
        // The name must be in the map and must not resolve to Unknown, so Unknown's own name gives
        // false even though it is a key.
        return name != null && statesByName.containsKey(name.toLowerCase(Locale.US)) && getStateByName(name) != unknown;
    }

    /**
     * Returns the same object as getDraftState.
     */
    public State getFirstState() {
        return draft;
    }

    public State getDraftState() {
        return draft;
    }

    public State getApprovalState() {
        return approval;
    }

    public State getReviewState() {
        return review;
    }

    public State getSummarizeState() {
        return summarize;
    }

    public State getClosedState() {
        return closed;
    }

    public State getDeadState() {
        return dead;
    }

    public State getRejectedState() {
        return rejected;
    }

    /**
     * Filters on each State's own isDeadState check rather than on MetaState.TRASH. Unknown is
     * never included because it is not in the list.
     */
    public String[] getNotDeadStateNames() {
        List<String> names = new ArrayList<String>();
        for (State s : states) {
            if (!s.isDeadState()) {
                names.add(s.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public String[] getOpenStateNames() {
        return getStateNames(MetaState.OPEN);
    }

    public String[] getClosedStateNames() {
        return getStateNames(MetaState.CLOSED);
    }

    /**
     * Scans in insertion order, so OPEN gives the Approval, Review and Summarize states in that
     * order, and CLOSED gives Closed then Rejected.
     */
    private String[] getStateNames(MetaState meta) {
        List<String> names = new ArrayList<String>();
        for (State s : states) {
            if (s.getMetaState() == meta) {
                names.add(s.getName());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * The roles told when a review enters the named state.
     */
    public List<Role> getStateChangeNotificationRules(String stateName) {
        // An unrecognised name resolves to Unknown, which gets no roles in the constructor, so
        // callers get Unknown's roles rather than an error.
        return getStateByName(stateName).getStateChangeNotificationRoles();
    }
}
