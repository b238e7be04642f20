package com.atlassian.plugin.osgi.container.felix;

import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.osgi.container.impl.DefaultPackageScannerConfiguration;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;

import java.io.File;

/**
 * Plain stand-in for the plugin framework's Felix OSGi container manager
 * (com.atlassian.plugin.osgi.container.felix.FelixOsgiContainerManager). No OSGi container is
 * started; it only hands the host component provider to the plugin factories.
 */
public class FelixOsgiContainerManager {
    private final HostComponentProvider hostComponentProvider;

    public FelixOsgiContainerManager(File frameworkBundlesDir, DefaultPackageScannerConfiguration packageScannerConfig,
                                     HostComponentProvider hostComponentProvider, PluginEventManager pluginEventManager) {
        this.hostComponentProvider = hostComponentProvider;
    }

    public HostComponentProvider getHostComponentProvider() {
        return hostComponentProvider;
    }
}
