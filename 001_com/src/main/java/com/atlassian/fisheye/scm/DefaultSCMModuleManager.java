/*
 * Collects SCM modules from every enabled SCMModuleDescriptor the plugin accessor reports and
 * exposes their repositories. getModules builds a fresh set on each call, so getRepositories and
 * getRepository query the descriptors anew every time. A descriptor whose module cannot be
 * obtained is logged and left out rather than failing the call.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fisheye.plugin.descriptor.SCMModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("scmModuleManager")
public class DefaultSCMModuleManager implements SCMModuleManager
{
    private static Logger log = Logger.getLogger(DefaultSCMModuleManager.class);

    private PluginAccessor pluginAccessor;

    @Autowired
    public DefaultSCMModuleManager(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    public Collection<SCMModule> getModules()
    {
        // A hash set, so module order is unspecified and modules that are equal by equals appear
        // once.
        Set<SCMModule> modules = new HashSet<SCMModule>();

        for (SCMModuleDescriptor d : pluginAccessor.getEnabledModuleDescriptorsByClass(SCMModuleDescriptor.class))
        {
            try
            {
                modules.add(d.getModule());
            }
            catch (Throwable t)
            {
                //catch throwable, not just exception here as webwork/spring etc instansiation used as part of module creation could result in other exceptions.

                //just log and ignore for now.
                log.error("Error getting module for SCMModuleDescriptor " + d.getCompleteKey(), t);
            }
        }

        return modules;
    }

    public Collection<SCMRepository> getRepositories()
    {
        // Repositories that are equal by equals but come from different modules collapse into one
        // entry.
        Set<SCMRepository> repos = new HashSet<SCMRepository>();

        for (SCMModule m : getModules())
        {
            repos.addAll(m.getRepositories());
        }

        return repos;
    }

    public SCMRepository getRepository(String sourceName)
    {
        for(SCMModule sm: getModules())
        {
            for (SCMRepository repo : sm.getRepositories())
            {
                // Exact, case-sensitive name match; the first hit in set iteration order wins, and
                // the method returns null when no module has that name.
                if (repo.getName().equals(sourceName))
                {
                    return repo;
                }
            }
        }

        return null;
    }
}
