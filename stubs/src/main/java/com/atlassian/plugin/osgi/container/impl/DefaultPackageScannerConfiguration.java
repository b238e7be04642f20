package com.atlassian.plugin.osgi.container.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the plugin framework's description of the host packages exported to OSGi plugins
 * (com.atlassian.plugin.osgi.container.impl.DefaultPackageScannerConfiguration). No OSGi
 * container runs here, so the settings are only held.
 */
public class DefaultPackageScannerConfiguration {
    private List<String> packageIncludes = Collections.emptyList();
    private List<String> packageExcludes = Collections.emptyList();
    private Map<String, String> packageVersions = Collections.emptyMap();

    public void setPackageIncludes(List<String> packageIncludes) {
        this.packageIncludes = packageIncludes;
    }

    public void setPackageExcludes(List<String> packageExcludes) {
        this.packageExcludes = packageExcludes;
    }

    public void setPackageVersions(Map<String, String> packageVersions) {
        this.packageVersions = packageVersions;
    }
}
