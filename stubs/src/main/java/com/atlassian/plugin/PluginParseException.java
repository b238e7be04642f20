package com.atlassian.plugin;

/**
 * Stand-in for the plugin framework's exception for a plugin or module that cannot be loaded
 * (com.atlassian.plugin.PluginParseException).
 */
public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }

    public PluginParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
