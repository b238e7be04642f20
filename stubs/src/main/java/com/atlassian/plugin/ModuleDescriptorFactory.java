package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's factory of module descriptors by module element name
 * (com.atlassian.plugin.ModuleDescriptorFactory).
 */
public interface ModuleDescriptorFactory {
    ModuleDescriptor getModuleDescriptor(String type) throws PluginParseException, IllegalAccessException, InstantiationException, ClassNotFoundException;

    Class getModuleDescriptorClass(String type);

    boolean hasModuleDescriptor(String type);
}
