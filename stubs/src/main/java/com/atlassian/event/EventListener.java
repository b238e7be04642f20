package com.atlassian.event;

/**
 * Stand-in for the event library's listener interface (com.atlassian.event.EventListener).
 * A listener receives the published events that are instances of one of its handled classes; an
 * empty array means every event.
 */
public interface EventListener {
    void handleEvent(Event event);

    Class[] getHandledEventClasses();
}
