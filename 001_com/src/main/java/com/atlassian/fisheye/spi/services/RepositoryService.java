/*
 * Lists the repositories, or looks one up by name, as RepositoryData values.
 */
package com.atlassian.fisheye.spi.services;

import com.atlassian.fisheye.spi.data.RepositoryData;

import java.util.List;

public interface RepositoryService {
    List<RepositoryData> listRepositories();

    RepositoryData getRepositoryInfo(String name);
}
