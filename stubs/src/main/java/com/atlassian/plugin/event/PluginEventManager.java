package com.atlassian.plugin.event;

/**
 * Stand-in for the plugin framework's internal event manager
 * (com.atlassian.plugin.event.PluginEventManager). The project only hands it to the loaders and
 * the plugin manager; no code listens to plugin framework events, so it carries none.
 */
public class PluginEventManager {
}
