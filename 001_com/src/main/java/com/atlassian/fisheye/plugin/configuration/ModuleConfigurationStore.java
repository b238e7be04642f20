/*
 * Reads and writes a module's configuration as raw bytes, keyed by the module's plugin descriptor.
 */
package com.atlassian.fisheye.plugin.configuration;

import com.atlassian.plugin.ModuleDescriptor;

public interface ModuleConfigurationStore {
    byte[] getConfiguration(ModuleDescriptor descriptor);

    void putConfiguration(ModuleDescriptor descriptor, byte[] configuration);
}
