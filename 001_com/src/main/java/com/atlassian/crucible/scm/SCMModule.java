/*
 * Plugin module contract that exposes a collection of repositories and holds a ModuleDescriptor
 * through a getter and setter pair.
 */
package com.atlassian.crucible.scm;

import com.atlassian.plugin.ModuleDescriptor;

import java.util.Collection;

public interface SCMModule {
    Collection<SCMRepository> getRepositories();

    ModuleDescriptor getModuleDescriptor();

    void setModuleDescriptor(ModuleDescriptor moduleDescriptor);
}
