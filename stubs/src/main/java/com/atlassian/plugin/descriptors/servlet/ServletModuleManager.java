package com.atlassian.plugin.descriptors.servlet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the plugin framework's registry of enabled servlet modules
 * (com.atlassian.plugin.descriptors.servlet.ServletModuleManager).
 */
public class ServletModuleManager {
    private final List<ServletModuleDescriptor> descriptors = new ArrayList<ServletModuleDescriptor>();

    public synchronized void addServletModule(ServletModuleDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public synchronized void removeServletModule(ServletModuleDescriptor descriptor) {
        descriptors.remove(descriptor);
    }
}
