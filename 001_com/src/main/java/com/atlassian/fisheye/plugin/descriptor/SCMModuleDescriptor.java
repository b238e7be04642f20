/*
 * Lazily builds an SCM module by constructor autowiring through its plugin and gives the module a
 * back-reference to this descriptor. On disable it drops the module, so the next getModule builds
 * a fresh one.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.plugin.AutowireCapablePlugin;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

public class SCMModuleDescriptor extends AbstractModuleDescriptor implements StateAware
{
    private SCMModule module;

    /**
     * Synchronized so concurrent callers share one instance; a plugin without autowiring support
     * gets an IllegalArgumentException on every call, since nothing is cached.
     */
    public synchronized SCMModule getModule()
    {
        if (module == null)
        {
            if (plugin instanceof AutowireCapablePlugin)
            {
                module = (SCMModule) ((AutowireCapablePlugin)plugin).autowire(getModuleClass(), AutowireCapablePlugin.AutowireStrategy.AUTOWIRE_BY_CONSTRUCTOR);

                module.setModuleDescriptor(this);
            }
            else
            {
                throw new IllegalArgumentException("SCMModules must be autowire capable");

            }
        }

        return module;
    }

    /**
     * Nothing to do here because getModule creates the module on demand.
     */
    public void enabled()
    {
    }

    public void disabled()
    {
        //when we are disabled, throwaway our module so that it is recreated when next requested.
        module = null;
    }
}
