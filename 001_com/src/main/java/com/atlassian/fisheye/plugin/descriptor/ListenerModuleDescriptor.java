/*
 * While enabled, the module's event listener is registered with the event manager under the
 * descriptor's complete key, and it is removed again on disable.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.event.EventListener;
import com.atlassian.event.EventManager;
import com.atlassian.plugin.StateAware;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * A {@link com.atlassian.plugin.ModuleDescriptor} to register event listeners.
 */
public class ListenerModuleDescriptor extends BaseModuleDescriptor<EventListener> implements StateAware
{
    private EventManager eventManager;

    @Autowired
    public void setEventManager(EventManager eventManager)
    {
        this.eventManager = eventManager;
    }

    public void enabled()
    {
        super.enabled();

        // Registration comes after the module's own enabling, so the listener is already enabled
        // when it can first receive events.
        eventManager.registerListener(getCompleteKey(), getModule());        
    }

    public void disabled()
    {
        // Unregisters before disabling the module, the reverse of the order in enabled.
        eventManager.unregisterListener(getCompleteKey());

        super.disabled();
    }
}
