/*
 * Adds lazy creation of the module instance and forwards plugin lifecycle events to it. getModule
 * builds the instance on first use and caches it in the field. It autowires through the plugin
 * when the plugin supports that, and otherwise uses the application's Spring context. enabled and
 * disabled both go through getModule, so either event can create the instance, and they pass the
 * event on only to modules that implement StateAware.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.plugin.AutowireCapablePlugin;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.evbevex.fisheye.config.SpringContext;

/**
 * Base class for Fisheye descriptors.  Provides lifecycle methods for handling enabled and disabled events.
 *
 */
public abstract class BaseModuleDescriptor<T> extends AbstractModuleDescriptor<T> implements StateAware
{
    private T module;

    public T getModule()
    {
        // The cached instance survives disable, so a re-enabled descriptor reuses the same object.
        if (module == null)
        {
            Class<T> clazz = (Class<T>) getModuleClass();
            module = instantiatePluginModule(plugin, clazz);
        }

        return module;
    }

    public void enabled()
    {
        //enable module if StateAware
        T m = getModule();
        if (m instanceof StateAware)
        {
            StateAware stateAware = (StateAware)m;
            stateAware.enabled();
        }
    }

    public void disabled()
    {
        //disable module if StateAware
        T m = getModule();
        if (m instanceof StateAware)
        {
            StateAware stateAware = (StateAware)m;
            stateAware.disabled();
        }
    }

    private static <T> T instantiatePluginModule(Plugin plugin, Class<T> cls)
    {
        if (plugin instanceof AutowireCapablePlugin)
        {
                return (T) ((AutowireCapablePlugin) plugin).autowire(cls);
        }

        // Fallback for plugins without autowiring support.
        return (T) SpringContext.createComponent(cls);
    }
}
