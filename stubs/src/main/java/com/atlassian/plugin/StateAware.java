package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's interface of modules told when they are enabled and
 * disabled (com.atlassian.plugin.StateAware).
 */
public interface StateAware {
    void enabled();

    void disabled();
}
