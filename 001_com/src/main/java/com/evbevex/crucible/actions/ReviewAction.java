package com.evbevex.crucible.actions;

import com.evbevex.crucible.model.State;

/**
 * Action for the review page to take varying paths depending on the current review state
 */
public class ReviewAction extends ReviewBaseAction {
    /**
     * set when a draft review is opened by one of its owners without a command
     */
    private boolean preview = false;

    private String command;
    private String confirm;

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public String execute() throws Exception {
        State state = getReview().getState();
        if (state.isDraftMetaState() && (isModerator() || isAuthor() || isCreator())) {
            if (command == null) {
                preview = true;
                return SUCCESS;
            } else {
                return command;
            }
        } else {
            return SUCCESS;
        }
    }

    public boolean isSummarize() {
        return getReview().getState().isSummarizeState() && canSummarize();
    }

    public boolean isPreview() {
        return preview;
    }

    public String getConfirm() {
        return confirm;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }
}
