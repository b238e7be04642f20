package com.atlassian.plugin.loaders;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.factories.PluginFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Stand-in for the plugin framework's loader of the plugin jars in a directory
 * (com.atlassian.plugin.loaders.DirectoryPluginLoader). Jars are read in name order; each goes to
 * the first factory that accepts it. A jar that fails to load is logged and skipped.
 */
public class DirectoryPluginLoader implements PluginLoader {
    private static final Logger log = Logger.getLogger(DirectoryPluginLoader.class);

    protected final File pluginDirectory;
    private final List<PluginFactory> pluginFactories;

    public DirectoryPluginLoader(File pluginDirectory, List<PluginFactory> pluginFactories, PluginEventManager pluginEventManager) {
        this.pluginDirectory = pluginDirectory;
        this.pluginFactories = pluginFactories;
    }

    public Collection<Plugin> loadAllPlugins(ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        List<Plugin> plugins = new ArrayList<Plugin>();
        File[] files = pluginDirectory.listFiles();
        if (files == null) {
            return plugins;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(".jar")) {
                continue;
            }
            try {
                for (PluginFactory factory : pluginFactories) {
                    if (factory.canCreate(f) != null) {
                        plugins.add(factory.create(f, moduleDescriptorFactory));
                        break;
                    }
                }
            } catch (PluginParseException e) {
                log.error("Cannot load plugin " + f + ": " + e.getMessage(), e);
            }
        }
        return plugins;
    }
}
