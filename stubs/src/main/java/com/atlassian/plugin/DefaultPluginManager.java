package com.atlassian.plugin;

import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.loaders.PluginLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stand-in for the plugin framework's plugin manager (com.atlassian.plugin.DefaultPluginManager).
 * init() loads the plugins of every loader in order (a key already loaded is skipped) and enables
 * those the state store does not hold as disabled; enabling a plugin tells its StateAware module
 * descriptors, in order. enablePlugin/disablePlugin record the new state in the store.
 */
public class DefaultPluginManager implements PluginAccessor, PluginController {
    private static final Logger log = Logger.getLogger(DefaultPluginManager.class);

    private final PluginStateStore store;
    private final List<PluginLoader> pluginLoaders;
    private final ModuleDescriptorFactory moduleDescriptorFactory;

    private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();
    private final Set<String> enabled = new LinkedHashSet<String>();

    /**
     * The plugin event manager argument is ignored in this stub, so no plugin framework events are
     * published, unlike the library's manager, which publishes plugin enabled, disabled and
     * framework start and shutdown events through it.
     */
    public DefaultPluginManager(PluginStateStore store, List pluginLoaders, ModuleDescriptorFactory moduleDescriptorFactory, PluginEventManager pluginEventManager) {
        this.store = store;
        this.pluginLoaders = new ArrayList<PluginLoader>(pluginLoaders);
        this.moduleDescriptorFactory = moduleDescriptorFactory;
    }

    public synchronized void init() throws PluginParseException {
        shutdown();
        for (PluginLoader loader : pluginLoaders) {
            for (Plugin p : loader.loadAllPlugins(moduleDescriptorFactory)) {
                // A later plugin whose key is already loaded is always skipped in this stub,
                // whereas the library compares the two plugins' versions and keeps the newer one.
                if (plugins.containsKey(p.getKey())) {
                    log.warn("Plugin " + p.getKey() + " is already loaded; later copy skipped");
                    continue;
                }
                plugins.put(p.getKey(), p);
            }
        }
        Map<String, Boolean> state = store.loadPluginState();
        for (Plugin p : plugins.values()) {
            if (!Boolean.FALSE.equals(state.get(p.getKey()))) {
                enable(p);
            }
        }
    }

    public synchronized void shutdown() {
        List<String> keys = new ArrayList<String>(enabled);
        for (int i = keys.size() - 1; i >= 0; i--) {
            disable(plugins.get(keys.get(i)));
        }
        plugins.clear();
    }

    public synchronized Collection<Plugin> getPlugins() {
        return new ArrayList<Plugin>(plugins.values());
    }

    public synchronized Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    public synchronized boolean isPluginEnabled(String key) {
        return enabled.contains(key);
    }

    public synchronized <D extends ModuleDescriptor> List<D> getEnabledModuleDescriptorsByClass(Class<D> descriptorClazz) {
        List<D> result = new ArrayList<D>();
        for (String key : enabled) {
            for (ModuleDescriptor<?> md : plugins.get(key).getModuleDescriptors()) {
                if (descriptorClazz.isInstance(md)) {
                    result.add(descriptorClazz.cast(md));
                }
            }
        }
        return result;
    }

    public synchronized void enablePlugin(String key) {
        Plugin p = requirePlugin(key);
        saveState(key, true);
        enable(p);
    }

    public synchronized void disablePlugin(String key) {
        Plugin p = requirePlugin(key);
        saveState(key, false);
        disable(p);
    }

    private Plugin requirePlugin(String key) {
        Plugin p = plugins.get(key);
        if (p == null) {
            throw new IllegalArgumentException("No plugin with key " + key);
        }
        return p;
    }

    private void saveState(String key, boolean on) {
        Map<String, Boolean> state = store.loadPluginState();
        state.put(key, on);
        store.savePluginState(state);
    }

    private void enable(Plugin p) {
        if (!enabled.add(p.getKey())) {
            return;
        }
        for (ModuleDescriptor<?> md : p.getModuleDescriptors()) {
            if (md instanceof StateAware) {
                try {
                    ((StateAware) md).enabled();
                } catch (RuntimeException e) {
                    log.error("Cannot enable module " + md.getCompleteKey(), e);
                }
            }
        }
    }

    private void disable(Plugin p) {
        if (!enabled.remove(p.getKey())) {
            return;
        }
        List<ModuleDescriptor<?>> mds = new ArrayList<ModuleDescriptor<?>>(p.getModuleDescriptors());
        for (int i = mds.size() - 1; i >= 0; i--) {
            if (mds.get(i) instanceof StateAware) {
                try {
                    ((StateAware) mds.get(i)).disabled();
                } catch (RuntimeException e) {
                    log.error("Cannot disable module " + mds.get(i).getCompleteKey(), e);
                }
            }
        }
    }
}
