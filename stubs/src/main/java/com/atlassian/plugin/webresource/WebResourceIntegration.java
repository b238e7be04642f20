package com.atlassian.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;

import java.util.Map;

/**
 * Stand-in for the plugin framework's host hooks for web resources
 * (com.atlassian.plugin.webresource.WebResourceIntegration).
 */
public interface WebResourceIntegration {
    PluginAccessor getPluginAccessor();

    Map getRequestCache();

    String getSystemCounter();

    String getSystemBuildNumber();

    String getBaseUrl();
}
