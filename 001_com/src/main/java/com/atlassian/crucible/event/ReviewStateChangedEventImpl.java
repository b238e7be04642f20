/*
 * Records a review state transition. The constructor converts the model's old and new states to
 * ReviewData.State through Utils and resolves the action string to a ReviewService.Action, so the
 * getters return converted values without going back to the model.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.impl.Utils;
import com.atlassian.crucible.spi.services.ReviewService;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;

public class ReviewStateChangedEventImpl extends ReviewEventImpl implements ReviewStateChangedEvent
{
    private final ReviewData.State oldState;
    private final ReviewData.State newState;
    private final ReviewService.Action action;

    public ReviewStateChangedEventImpl(Review review, State oldState, State newState, String action)
    {
        super(review);
        this.oldState = Utils.modelStateToDataState(oldState);
        this.newState = Utils.modelStateToDataState(newState);
        // Whatever getByActionString returns for this string, including for an unmatched one, is
        // what getAction later reports.
        this.action = ReviewService.Action.getByActionString(action);
    }

    @Override
    public ReviewService.Action getAction()
    {
        return action;
    }

    @Override
    public ReviewData.State getOldState()
    {
        return oldState;
    }

    @Override
    public ReviewData.State getNewState()
    {
        return newState;
    }
}
