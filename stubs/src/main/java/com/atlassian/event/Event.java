package com.atlassian.event;

import java.util.EventObject;

/**
 * Stand-in for the event library's base event class (com.atlassian.event.Event): an event object
 * with a source, published through {@link EventManager}.
 */
public abstract class Event extends EventObject {
    public Event(Object source) {
        super(source);
    }
}
