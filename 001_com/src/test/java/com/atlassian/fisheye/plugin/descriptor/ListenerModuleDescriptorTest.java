/*
 * Drives a ListenerModuleDescriptor by hand. A listener element parsed with dom4j, together with a
 * plugin over the test's class loader, lets init load RecordingListener. enabled and disabled each
 * bracket one publish. The static RECEIVED list then shows that only the first event arrived,
 * identified by its review key.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.crucible.event.ReviewCreatedEventImpl;
import com.atlassian.crucible.event.ReviewEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;
import com.evbevex.crucible.model.Review;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A listener module of a plugin receives the review events published while it is enabled.
 */
public class ListenerModuleDescriptorTest {
    /**
     * Static because the descriptor, not the test, creates the listener instance; the list is
     * never cleared, so the size check counts only what this test method adds.
     */
    static final List<String> RECEIVED = new ArrayList<String>();

    public static class RecordingListener implements EventListener {
        public void handleEvent(Event event) {
            // Records the id of the event's review key, which getHandledEventClasses limits to
            // ReviewEvent.
            RECEIVED.add(((ReviewEvent) event).getReviewId().getId());
        }

        public Class[] getHandledEventClasses() {
            return new Class[]{ReviewEvent.class};
        }
    }

    @Test
    public void enabledListenerReceivesReviewEvents() throws Exception {
        EventManager eventManager = new EventManager();
        Element element = DocumentHelper.parseText("<listener key=\"recorder\" class=\"" + RecordingListener.class.getName() + "\"/>").getRootElement();
        ListenerModuleDescriptor descriptor = new ListenerModuleDescriptor();
        descriptor.setEventManager(eventManager);
        descriptor.init(new OsgiPlugin(getClass().getClassLoader(), new HostComponentProvider()), element);
        Review review = new Review();
        review.setId(7);

        descriptor.enabled();
        eventManager.publishEvent(new ReviewCreatedEventImpl(review));
        descriptor.disabled();
        eventManager.publishEvent(new ReviewCreatedEventImpl(review));

        assertEquals(1, RECEIVED.size());
        // A review given id 7 yields the review key CR-7.
        assertEquals("CR-7", RECEIVED.get(0));
    }
}
