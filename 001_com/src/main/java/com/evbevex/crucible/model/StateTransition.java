/*
 * A directed edge of the workflow graph from a source State to a next State. The edge is
 * identified by the action name that State.getTransition matches on and carries display verbage.
 * processScripts runs its ordered list of script names by passing each one to
 * ActionManager.doAction together with the user and review.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.managers.ActionManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class StateTransition {
    private State state;
    private State nextState;
    private String actionName;
    private String verbage;
    /**
     * Raw list of script names; processScripts casts every element to String, so anything added
     * through the returned getScripts list must be a String.
     */
    private LinkedList scripts = new LinkedList();

    public StateTransition(State state, State nextState, String actionName, String verbage) {
        this.state = state;
        this.nextState = nextState;
        this.actionName = actionName;
        this.verbage = verbage;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getNextState() {
        return nextState;
    }

    public void setNextState(State nextState) {
        this.nextState = nextState;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getVerbage() {
        return verbage;
    }

    public void setVerbage(String verbage) {
        this.verbage = verbage;
    }

    public void addScript(String script) {
        scripts.add(script);
    }

    public List getScripts() {
        return scripts;
    }

    /**
     * Goes through the scripts in the order added, one doAction call each; with no scripts it does
     * nothing.
     */
    public void processScripts(CrucibleUser user, Review review, ActionManager actionManager) {
        Iterator iterator = scripts.iterator();
        while (iterator.hasNext()) {
            String action = (String) iterator.next();
            actionManager.doAction(action, user, review);
        }
    }
}
