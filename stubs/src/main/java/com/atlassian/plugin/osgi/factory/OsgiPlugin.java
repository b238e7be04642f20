package com.atlassian.plugin.osgi.factory;

import com.atlassian.plugin.AutowireCapablePlugin;
import com.atlassian.plugin.impl.DefaultDynamicPlugin;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;

/**
 * Stand-in for the plugin framework's OSGi plugin (com.atlassian.plugin.osgi.factory.OsgiPlugin):
 * a plugin jar with its own class loader over the host's, whose module objects are built with
 * host components injected through the {@link HostComponentProvider}. No OSGi container is run.
 */
public class OsgiPlugin extends DefaultDynamicPlugin implements AutowireCapablePlugin {
    private final HostComponentProvider hostComponents;

    public OsgiPlugin(ClassLoader classLoader, HostComponentProvider hostComponents) {
        super(classLoader);
        this.hostComponents = hostComponents;
    }

    public <T> T autowire(Class<T> clazz) {
        return autowire(clazz, AutowireStrategy.AUTOWIRE_AUTODETECT);
    }

    public <T> T autowire(Class<T> clazz, AutowireStrategy autowireStrategy) {
        return hostComponents.autowire(clazz, autowireStrategy);
    }
}
