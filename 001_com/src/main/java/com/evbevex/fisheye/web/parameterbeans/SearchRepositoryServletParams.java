/*
 * Holds what a repository search produces: the query string, the advanced flag, any errors, the
 * results explorer, paths and the author list. These sit alongside the BaseActionParams fixed at
 * construction. Every field except baseParams starts null and is written only by its own setter.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.SearchResultsExplorer;

import java.util.List;

public class SearchRepositoryServletParams {
    private String repname;
    /**
     * A raw List, so nothing here constrains the element type of the errors.
     */
    private List errors;
    private String qlStr;
    /**
     * Kept as a String, not a Boolean, and getAdvanced returns the text unchanged.
     */
    private String isAdvanced;
    private SearchResultsExplorer results;
    private Path path;
    private Path fpath;
    /**
     * Unlike the final lists in the sibling beans, this one is null until setAuthors stores the
     * caller's list reference.
     */
    private List<String> authors;
    private final BaseActionParams baseParams;

    public SearchRepositoryServletParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public String getRepname() {
        return repname;
    }

    public List getErrors() {
        return errors;
    }

    public String getQlStr() {
        return qlStr;
    }

    public String getAdvanced() {
        return isAdvanced;
    }

    public SearchResultsExplorer getResults() {
        return results;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public void setRepname(String repname) {
        this.repname = repname;
    }

    public void setErrors(List errors) {
        this.errors = errors;
    }

    public void setQlStr(String qlStr) {
        this.qlStr = qlStr;
    }

    public void setAdvanced(String advanced) {
        isAdvanced = advanced;
    }

    public void setResults(SearchResultsExplorer results) {
        this.results = results;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setAuthors(List<String> authors) {
        this.authors = authors;
    }
}
