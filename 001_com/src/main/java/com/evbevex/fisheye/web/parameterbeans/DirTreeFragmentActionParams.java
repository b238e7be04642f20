/*
 * Holds what a directory-tree fragment action needs: the BaseActionParams given at construction, a
 * wayback spec, a repository explorer, a target command and a query-string suffix. Each setter
 * stores its argument as given and each getter returns it, and each value is null until its setter
 * runs.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

public class DirTreeFragmentActionParams {
    private WaybackSpec wbSpec;
    private String targetCommand;
    private String queryStrSuffix;
    private FisheyeRepositoryExplorer repository;
    /**
     * Final, so it is bound once in the constructor and cannot be swapped later.
     */
    private final BaseActionParams baseParams;

    public DirTreeFragmentActionParams(BaseActionParams params) {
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

    public String getTargetCommand() {
        return targetCommand;
    }

    public String getQueryStrSuffix() {
        return queryStrSuffix;
    }

    public FisheyeRepositoryExplorer getRepository() {
        return repository;
    }

    public void setTargetCommand(String targetCommand) {
        this.targetCommand = targetCommand;
    }

    public void setQueryStrSuffix(String queryStrSuffix) {
        this.queryStrSuffix = queryStrSuffix;
    }

    public void setRepository(FisheyeRepositoryExplorer repository) {
        this.repository = repository;
    }
}
