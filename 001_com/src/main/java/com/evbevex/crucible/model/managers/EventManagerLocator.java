/*
 * Looks up the Spring "eventManager" bean on first use and caches it in a static field for all
 * later calls.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.event.EventManager;
import com.evbevex.fisheye.config.SpringContext;

public class EventManagerLocator {

    private static EventManager eventManager;

    public static EventManager get() {
        if (eventManager == null) {
            eventManager = (EventManager) SpringContext.getComponent("eventManager");
        }
        return eventManager;
    }
}
