package com.atlassian.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the event library's event manager (com.atlassian.event.EventManager and its
 * default implementation). Listeners are registered under a key; a published event is delivered
 * at once, on the publishing thread, to every registered listener that handles its class. A
 * listener that throws is logged and the others still receive the event.
 */
public class EventManager {
    private static final Logger log = Logger.getLogger(EventManager.class);

    private final Map<String, EventListener> listeners = new LinkedHashMap<String, EventListener>();

    public void publishEvent(Event event) {
        if (event == null) {
            throw new IllegalArgumentException("null event");
        }
        List<EventListener> targets;
        synchronized (listeners) {
            targets = new ArrayList<EventListener>(listeners.values());
        }
        for (EventListener listener : targets) {
            if (handles(listener, event)) {
                try {
                    listener.handleEvent(event);
                } catch (RuntimeException e) {
                    log.error("listener " + listener + " failed on " + event, e);
                }
            }
        }
    }

    private static boolean handles(EventListener listener, Event event) {
        Class[] classes = listener.getHandledEventClasses();
        if (classes == null || classes.length == 0) {
            return true;
        }
        for (Class c : classes) {
            if (c.isInstance(event)) {
                return true;
            }
        }
        return false;
    }

    public void registerListener(String listenerKey, EventListener listener) {
        if (listenerKey == null || listener == null) {
            throw new IllegalArgumentException("listener key and listener are required");
        }
        synchronized (listeners) {
            listeners.put(listenerKey, listener);
        }
    }

    public void unregisterListener(String listenerKey) {
        synchronized (listeners) {
            listeners.remove(listenerKey);
        }
    }
}
