/*
 * Serves as the plugin manager exposed to plugins and adds no behaviour to the default manager;
 * FisheyePluginManagerFactory constructs it with the state store, the loader list, the descriptor
 * factory and the event manager.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.DefaultPluginManager;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginStateStore;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.spring.AvailableToPlugins;

import java.util.List;

@AvailableToPlugins
public class FisheyePluginManager extends DefaultPluginManager implements PluginAccessor, PluginController {
    
    public FisheyePluginManager(PluginStateStore store, List pluginLoaders, ModuleDescriptorFactory moduleDescriptorFactory, PluginEventManager pluginEventManager) {
        super(store, pluginLoaders, moduleDescriptorFactory, pluginEventManager);
    }
}
