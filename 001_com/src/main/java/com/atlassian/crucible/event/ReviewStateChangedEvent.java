/*
 * A review event that carries a ReviewService action together with the ReviewData state before it
 * and the state after it.
 */
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.services.ReviewService;

public interface ReviewStateChangedEvent extends ReviewEvent {
    ReviewService.Action getAction();

    ReviewData.State getOldState();

    ReviewData.State getNewState();
}
