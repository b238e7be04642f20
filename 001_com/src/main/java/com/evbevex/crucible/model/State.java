/*
 * A node in a review workflow graph. Each node holds a display name, verbage text, a state type
 * and meta-state category, its outgoing transitions, the entry script names and the roles to
 * notify on change. Callers build the graph with addTransition and later find an edge by action
 * name with getTransition. On entry, processEntryScripts passes each script name, in the order
 * added, to the ActionManager with the user and review. The list getters return the internal
 * lists, so callers that change them change this state.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.managers.ActionManager;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.LinkedList;
import java.util.List;

/**
 * Defines the progression states, transitions and who to notify on changes
 */
public class State {
    private String name;
    private String verbage;
    /**
     * Defaults to NONE_STATE, so isUnknown is true until a type is set; metaState has no default
     * and stays null unless the four-argument constructor sets it.
     */
    private StateManager.States stateType = StateManager.States.NONE_STATE;
    private StateManager.MetaState metaState;
    /**
     * Kept in insertion order; getTransition returns the first match, so a later transition with a
     * duplicate action name is never found.
     */
    private LinkedList<StateTransition> transitions = new LinkedList<StateTransition>();
    private LinkedList<String> entryScripts = new LinkedList<String>();
    private LinkedList<Role> notify = new LinkedList<Role>();

    /**
     * Leaves name, verbage and metaState null, so toString returns null until setName is called.
     */
    public State() {
    }

    public State(String name, String verbage, StateManager.States stateType, StateManager.MetaState metaState) {
        this.name = name;
        this.verbage = verbage;
        this.stateType = stateType;
        this.metaState = metaState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVerbage() {
        return verbage;
    }

    public void setVerbage(String verbage) {
        this.verbage = verbage;
    }

    public List<StateTransition> getStateProgressionActions() {
        return transitions;
    }

    public List<String> getEntryScripts() {
        return entryScripts;
    }

    public void addEntryScript(String script) {
        this.entryScripts.add(script);
    }

    /**
     * Makes one doAction call per entry script, in the order added; an empty list makes no calls,
     * and an exception from doAction skips the scripts after it.
     */
    public void processEntryScripts(CrucibleUser user, Review review, ActionManager actionManager) {
        List<String> actions = getEntryScripts();
        for (String action : actions) {
            actionManager.doAction(action, user, review);
        }
    }


    public void addStateChangeNotifactionRole(Role role) {
        notify.add(role);
    }

    /**
     * Raw List whose elements are the Role objects added through addStateChangeNotifactionRole.
     */
    public List getStateChangeNotificationRoles() {
        return notify;
    }

    public String toString() {
        return name;
    }

    public StateManager.States getStateType() {
        return stateType;
    }

    public void setStateType(StateManager.States stateType) {
        this.stateType = stateType;
    }

    /**
     * Builds the edge with this state as its source, stores it and returns it so the caller can
     * attach scripts through addScript.
     */
    public StateTransition addTransition(State nextState, String actionName, String verbage) {
        StateTransition trans = new StateTransition(this, nextState, actionName, verbage);
        this.transitions.add(trans);
        return trans;
    }

    /**
     * Stores the given transition as is, without checking that its source state is this one.
     */
    public void addTransition(StateTransition stateTransition) {
        this.transitions.add(stateTransition);
    }

    /**
     * Linear scan using equals on each stored action name; if nothing matches, including for a
     * null argument, it returns null, so callers must check the result.
     */
    public StateTransition getTransition(String actionName) {
        List<StateTransition> actions = getStateProgressionActions();
        for (StateTransition transition : actions) {
            if (transition.getActionName().equals(actionName)) {
                return transition;
            }
        }
        return null;
    }

    public boolean isDraftState() {
        return getStateType() == StateManager.States.DRAFT_STATE;
    }

    public boolean isApprovalState() {
        return getStateType() == StateManager.States.APPROVAL_STATE;
    }

    public boolean isReviewState() {
        return getStateType() == StateManager.States.REVIEW_STATE;
    }


    public boolean isSummarizeState() {
        return getStateType() == StateManager.States.SUMMARIZE_STATE;
    }


    public boolean isClosedState() {
        return getStateType() == StateManager.States.CLOSED_STATE;
    }

    public boolean isDeadState() {
        return getStateType() == StateManager.States.DEAD_STATE;
    }

    public boolean isRejectedState() {
        return getStateType() == StateManager.States.REJECTED_STATE;
    }

    public boolean isUnknown() {
        return getStateType() == StateManager.States.NONE_STATE;
    }

    public StateManager.MetaState getMetaState() {
        return metaState;
    }

    /**
     * A null metaState makes this and the other three meta-state checks all return false.
     */
    public boolean isDraftMetaState() {
        return metaState != null && metaState == StateManager.MetaState.DRAFT;
    }

    public boolean isOpenMetaState() {
        return metaState != null && metaState == StateManager.MetaState.OPEN;
    }

    public boolean isClosedMetaState() {
        return metaState != null && metaState == StateManager.MetaState.CLOSED;
    }

    public boolean isTrashMetaState() {
        return metaState != null && metaState == StateManager.MetaState.TRASH;
    }
}
