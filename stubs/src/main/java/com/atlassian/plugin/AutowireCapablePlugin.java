package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's interface of plugins that build their module objects with
 * their dependencies injected (com.atlassian.plugin.AutowireCapablePlugin).
 */
public interface AutowireCapablePlugin extends Plugin {
    enum AutowireStrategy {
        AUTOWIRE_BY_TYPE, AUTOWIRE_BY_NAME, AUTOWIRE_BY_CONSTRUCTOR, AUTOWIRE_AUTODETECT
    }

    <T> T autowire(Class<T> clazz);

    <T> T autowire(Class<T> clazz, AutowireStrategy autowireStrategy);
}
