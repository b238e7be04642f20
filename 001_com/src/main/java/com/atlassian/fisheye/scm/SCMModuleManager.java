/*
 * Lists SCM modules and repositories, and looks up one repository by source name.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;

import java.util.Collection;

public interface SCMModuleManager {
    Collection<SCMModule> getModules();

    Collection<SCMRepository> getRepositories();

    SCMRepository getRepository(String sourceName);
}
