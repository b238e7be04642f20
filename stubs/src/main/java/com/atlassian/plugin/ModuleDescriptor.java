package com.atlassian.plugin;

import org.dom4j.Element;

/**
 * Stand-in for the plugin framework's module descriptor interface
 * (com.atlassian.plugin.ModuleDescriptor): one module element of a plugin descriptor.
 */
public interface ModuleDescriptor<T> {
    String getCompleteKey();

    String getPluginKey();

    String getKey();

    String getName();

    Class<T> getModuleClass();

    T getModule();

    Plugin getPlugin();

    void init(Plugin plugin, Element element) throws PluginParseException;
}
