package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's write side of the plugin manager
 * (com.atlassian.plugin.PluginController): enabling and disabling plugins.
 */
public interface PluginController {
    void enablePlugin(String key);

    void disablePlugin(String key);
}
