/*
 * Collects the inputs and the output of a quick-search action around the BaseActionParams fixed at
 * construction. setParams writes the six input fields in one call, while results is stored
 * separately through setResults. This lets a bean hold its inputs before any search results exist.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.search.quicksearch2.QuickSearchParams;
import com.evbevex.fisheye.search.quicksearch2.QuickSearchResults;

public class QuickSearchActionParams {
    private Boolean searchAllDirs;
    private String repname;
    private Path repnamePath;
    private Path path;
    private Path fpath;
    /**
     * Not touched by setParams, so it stays null until setResults is called.
     */
    private QuickSearchResults results;
    private final BaseActionParams baseParams;
    private QuickSearchParams quickParams;

    public QuickSearchActionParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public Boolean getSearchAllDirs() {
        return searchAllDirs;
    }

    public String getRepname() {
        return repname;
    }

    public Path getRepnamePath() {
        return repnamePath;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public QuickSearchResults getResults() {
        return results;
    }

    public void setSearchAllDirs(Boolean searchAllDirs) {
        this.searchAllDirs = searchAllDirs;
    }

    public void setRepname(String repname) {
        this.repname = repname;
    }

    public void setRepnamePath(Path repnamePath) {
        this.repnamePath = repnamePath;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setResults(QuickSearchResults results) {
        this.results = results;
    }

    public void setQuickParams(QuickSearchParams quickParams) {
        this.quickParams = quickParams;
    }

    public QuickSearchParams getQuickParams() {
        return quickParams;
    }

    /**
     * Arguments map by position, not by name: path is stored as repnamePath and lpath as path,
     * while fpath keeps its name. Because searchAllDirs arrives as a primitive boolean and is
     * autoboxed, getSearchAllDirs cannot return null after this call.
     */
    public void setParams(boolean searchAllDirs, String name, Path path, Path lpath, Path fpath, QuickSearchParams params) {
        this.setSearchAllDirs(searchAllDirs);
        this.setRepname(name);
        this.setRepnamePath(path);
        this.setPath(lpath);
        this.setFpath(fpath);
        this.setQuickParams(params);
    }
}
