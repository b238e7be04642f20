package com.atlassian.plugin;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the plugin framework's read side of the plugin manager
 * (com.atlassian.plugin.PluginAccessor).
 */
public interface PluginAccessor {
    Collection<Plugin> getPlugins();

    Plugin getPlugin(String key);

    boolean isPluginEnabled(String key);

    <D extends ModuleDescriptor> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz);
}
