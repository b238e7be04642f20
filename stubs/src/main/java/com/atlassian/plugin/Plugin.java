package com.atlassian.plugin;

import java.io.InputStream;
import java.util.Collection;

/**
 * Stand-in for the plugin framework's plugin interface (com.atlassian.plugin.Plugin): a loaded
 * plugin, its key and name, its module descriptors and its class loader.
 */
public interface Plugin {
    String getKey();

    String getName();

    Collection<ModuleDescriptor<?>> getModuleDescriptors();

    ModuleDescriptor<?> getModuleDescriptor(String key);

    <T> Class<T> loadClass(String clazz, Class callingClass) throws ClassNotFoundException;

    InputStream getResourceAsStream(String name);
}
