package com.evbevex.crucible.view;

import com.evbevex.crucible.model.State;

import java.util.Arrays;

/**
 * A review state offered in the filter form, and whether the filter currently selects it.
 */
public class StateDO {
    private final State state;
    private final boolean selected;

    public StateDO(State state, String[] selectedStates) {
        this.state = state;
        this.selected = selectedStates != null && Arrays.asList(selectedStates).contains(state.getName());
    }

    public State getState() {
        return state;
    }

    public String getName() {
        return state.getName();
    }

    public boolean isSelected() {
        return selected;
    }
}
