/*
 * Loads any jar that holds the descriptor file through a plain URLClassLoader over this class's
 * loader, with no OSGi bundle installed or started. It parses the descriptor into an OsgiPlugin
 * that gets the container manager's host component provider.
 */
package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.factories.PluginFactory;
import com.atlassian.plugin.osgi.container.felix.FelixOsgiContainerManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * Stand-in for the plugin framework's factory of plugins from jars with a descriptor
 * (com.atlassian.plugin.osgi.factory.OsgiPluginFactory): a jar holding the descriptor file is
 * loaded with its own class loader over the host's.
 */
public class OsgiPluginFactory implements PluginFactory {
    private final String pluginDescriptorFileName;
    private final FelixOsgiContainerManager containerManager;

    public OsgiPluginFactory(String pluginDescriptorFileName, FelixOsgiContainerManager containerManager) {
        this.pluginDescriptorFileName = pluginDescriptorFileName;
        this.containerManager = containerManager;
    }

    /**
     * Gives the jar's file name as the result, not a plugin key read from the descriptor; a file
     * that cannot be opened as a jar gives null.
     */
    public String canCreate(File artifact) throws PluginParseException {
        JarFile jar = null;
        try {
            jar = new JarFile(artifact);
            return jar.getEntry(pluginDescriptorFileName) == null ? null : artifact.getName();
        } catch (IOException e) {
            return null;
        } finally {
            close(jar);
        }
    }

    public Plugin create(File artifact, ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        JarFile jar = null;
        try {
            jar = new JarFile(artifact);
            ZipEntry entry = jar.getEntry(pluginDescriptorFileName);
            if (entry == null) {
                throw new PluginParseException("No " + pluginDescriptorFileName + " in " + artifact);
            }
            ClassLoader loader = new URLClassLoader(new URL[]{artifact.toURI().toURL()}, OsgiPluginFactory.class.getClassLoader());
            OsgiPlugin plugin = new OsgiPlugin(loader, containerManager.getHostComponentProvider());
            InputStream in = jar.getInputStream(entry);
            try {
                plugin.parse(in, moduleDescriptorFactory);
            } finally {
                in.close();
            }
            return plugin;
        } catch (IOException e) {
            throw new PluginParseException("Cannot read plugin " + artifact + ": " + e.getMessage(), e);
        } finally {
            close(jar);
        }
    }

    private static void close(JarFile jar) {
        if (jar != null) {
            try {
                jar.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
