/*
 * Lists repositories for plugins, passing each repository handle through the current user's access
 * check before converting it to a data object. Unknown names and repositories the user may not see
 * are treated alike.
 */
package com.atlassian.fisheye.spi.impl;

import com.atlassian.fisheye.spi.data.RepositoryData;
import com.atlassian.fisheye.spi.services.RepositoryService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.RepositoryHandle;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component(value = "repositoryServiceFE")
@AvailableToPlugins
public class DefaultRepositoryService implements RepositoryService {
    public DefaultRepositoryService() {
    }

    public List<RepositoryData> listRepositories() {
        final List<RepositoryHandle> reps = AppConfig.getsConfig().getRepositoryManager().getHandles();
        final List<RepositoryData> repositories = new ArrayList<RepositoryData>();
        for (RepositoryHandle rep : reps) {
            // Repositories the current user cannot access are left out rather than reported, so
            // the returned list may be shorter than the handle list, or empty.
            if (SpiUtils.isRepAccessible(rep)) {
                repositories.add(SpiUtils.createRepositoryData(rep));
            }
        }
        return repositories;
    }

    public RepositoryData getRepositoryInfo(String name) {
        final RepositoryHandle rep = SpiUtils.getRepositoryHandle(name);
        if (SpiUtils.isRepAccessible(rep)) {
            return SpiUtils.createRepositoryData(rep);
        }
        return null; // unknown or inaccessible repository
    }

}
