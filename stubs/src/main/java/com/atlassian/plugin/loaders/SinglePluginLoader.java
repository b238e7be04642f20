package com.atlassian.plugin.loaders;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.impl.DefaultDynamicPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;

/**
 * Stand-in for the plugin framework's loader of one plugin described by a class path resource
 * (com.atlassian.plugin.loaders.SinglePluginLoader); its classes are the host's.
 */
public class SinglePluginLoader implements PluginLoader {
    private final String resource;

    public SinglePluginLoader(String resource) {
        this.resource = resource;
    }

    public Collection<Plugin> loadAllPlugins(ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        ClassLoader loader = SinglePluginLoader.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(resource);
        if (in == null) {
            throw new PluginParseException("Plugin descriptor not found on the class path: " + resource);
        }
        try {
            DefaultDynamicPlugin plugin = new DefaultDynamicPlugin(loader);
            plugin.parse(in, moduleDescriptorFactory);
            return Collections.<Plugin>singletonList(plugin);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
