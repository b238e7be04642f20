package com.atlassian.plugin.loaders;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;

import java.util.Collection;

/**
 * Stand-in for the plugin framework's plugin loader interface
 * (com.atlassian.plugin.loaders.PluginLoader).
 */
public interface PluginLoader {
    Collection<Plugin> loadAllPlugins(ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException;
}
