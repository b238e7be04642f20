package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the plugin framework's store of plugin enabled/disabled state
 * (com.atlassian.plugin.PluginStateStore with its in-memory implementation): plugin key to
 * enabled flag; a plugin with no entry is enabled.
 */
public class PluginStateStore {
    private final Map<String, Boolean> state = new HashMap<String, Boolean>();

    public synchronized Map<String, Boolean> loadPluginState() {
        return new HashMap<String, Boolean>(state);
    }

    public synchronized void savePluginState(Map<String, Boolean> pluginState) {
        state.clear();
        state.putAll(pluginState);
    }
}
