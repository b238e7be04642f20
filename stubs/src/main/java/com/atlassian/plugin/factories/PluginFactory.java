package com.atlassian.plugin.factories;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;

import java.io.File;

/**
 * Stand-in for the plugin framework's factory of plugins from artifacts
 * (com.atlassian.plugin.factories.PluginFactory).
 */
public interface PluginFactory {
    /**
     * @return the plugin key if this factory can load the artifact, else null
     */
    String canCreate(File artifact) throws PluginParseException;

    Plugin create(File artifact, ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException;
}
