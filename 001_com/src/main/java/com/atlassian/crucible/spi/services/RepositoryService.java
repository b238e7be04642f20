/*
 * Lists all repositories as RepositoryData or looks one up by name.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.RepositoryData;

import java.util.List;

public interface RepositoryService {
    List<RepositoryData> getRepositories();

    RepositoryData getRepository(String name);
}
