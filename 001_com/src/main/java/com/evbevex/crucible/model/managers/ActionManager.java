package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.logging.Logs;

/**
 * Runs the scripts that state transitions and state entries name.
 */
public class ActionManager {
    /**
     * Removes the drafts (and deleted comments) of every participant, as summarizing does.
     */
    public static final String DELETE_DRAFT_COMMENTS = "deleteDraftComments";

    private static final ActionManager INSTANCE = new ActionManager();

    public static ActionManager getInstance() {
        return INSTANCE;
    }

    public void doAction(String action, CrucibleUser user, Review review) {
        if (DELETE_DRAFT_COMMENTS.equals(action)) {
            review.cleanupAllComments();
        } else {
            Logs.APP_LOG.warn("Unknown state script " + action + " for review " + review.getPermaId());
        }
    }
}
