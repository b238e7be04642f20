/*
 * Holds what a repository-view action prepares: paths, the repository explorer, tarball settings,
 * auth and no-data flags, a wayback spec, and lists of available authors and branches, around a
 * BaseActionParams fixed at construction. Watch state lives in a WatchParams created with the
 * bean. getWatching reads through to that object rather than keeping its own flag.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class ViewRepositoryServletParams {
    
    private Path path;
    private Path fpath;
    private String tarballNamePrefix;
    private FisheyeRepositoryExplorer repository;
    private Boolean tarballEnabled;
    private Boolean requiresAuth;
    private WaybackSpec wbSpec;
    /**
     * Both lists are final, start empty and have no setters, so they are filled by adding to the
     * lists the getters return.
     */
    private final List<String> availableAuthors = new ArrayList<String>();
    private final List<String> availableBranches = new ArrayList<String>();
    private Boolean noData;
    private final BaseActionParams baseParams;
    /**
     * Final and created at field initialisation, so unlike the file-view bean it cannot be
     * replaced, and getWatchParams never returns null.
     */
    private final WatchParams watchParams = new WatchParams();
    
    public ViewRepositoryServletParams(BaseActionParams params) {
        baseParams = params;
    }
    
    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    /**
     * Delegates to the WatchParams, so its value, including whether it can be null, is whatever
     * that object reports.
     */
    public Boolean getWatching() {
        return getWatchParams().getWatching();
    }

    public List<String> getAvailableAuthors() {
        return availableAuthors;
    }

    public List<String> getAvailableBranches() {
        return availableBranches;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public String getTarballNamePrefix() {
        return tarballNamePrefix;
    }

    public FisheyeRepositoryExplorer getRepository() {
        return repository;
    }

    public Boolean getTarballEnabled() {
        return tarballEnabled;
    }

    public Boolean getRequiresAuth() {
        return requiresAuth;
    }

    public Boolean getNoData() {
        return noData;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setTarballNamePrefix(String tarballNamePrefix) {
        this.tarballNamePrefix = tarballNamePrefix;
    }

    public void setRepository(FisheyeRepositoryExplorer repository) {
        this.repository = repository;
    }

    public void setTarballEnabled(Boolean tarballEnabled) {
        this.tarballEnabled = tarballEnabled;
    }

    public void setRequiresAuth(Boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    public void setNoData(Boolean noData) {
        this.noData = noData;
    }

    public WatchParams getWatchParams() {
        return watchParams;
    }

}
