package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.factories.PluginFactory;
import com.atlassian.plugin.osgi.container.felix.FelixOsgiContainerManager;

import java.io.File;

/**
 * Plain stand-in for the plugin framework's factory of bare OSGi bundles
 * (com.atlassian.plugin.osgi.factory.OsgiBundleFactory). Without an OSGi container a bundle with
 * no plugin descriptor has nothing to run, so this factory accepts no artifact.
 */
public class OsgiBundleFactory implements PluginFactory {
    public OsgiBundleFactory(FelixOsgiContainerManager containerManager) {
    }

    public String canCreate(File artifact) {
        return null;
    }

    public Plugin create(File artifact, ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        throw new PluginParseException("Bare OSGi bundles are not supported: " + artifact);
    }
}
