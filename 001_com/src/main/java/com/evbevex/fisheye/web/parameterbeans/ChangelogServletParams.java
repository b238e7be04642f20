/*
 * Mutable holder for the data a changelog page shows: the current changeset, its neighbours,
 * partial matches, explorers, paths and flags. Every value field starts null and is set through
 * its setter. The repository-level parameters come in through the constructor. The author and
 * branch lists and the watch parameters are created once per instance and changed in place rather
 * than replaced.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class ChangelogServletParams {
    /**
     * Final and created empty; no setter exists, so callers fill these lists through the returned
     * references.
     */
    private final List<String> authors = new ArrayList<String>();
    private final List<String> branches = new ArrayList<String>();
    private WaybackSpec wbSpec;
    /**
     * The Boolean and Integer fields are boxed and stay null until set, giving a third "unset"
     * state besides true and false.
     */
    private Boolean noData;
    private List<ChangeSet> partialChangeSetMatches;
    private Boolean isPartialMatch;
    private Path path;
    private Path fpath;
    private ChangeSet changeset;
    private List similarChangeSetIds;
    private ChangeSet earlierCs;
    private ChangeSet laterCs;
    private FisheyeRepositoryExplorer repository;
    private FisheyeChangelogExplorer changelog;
    private Integer maxFilesPerChangeset;
    private FileRevision info;
    private Boolean requiresAuth;
    private final BaseActionParams baseParams;
    private List<ChangeSet> changes;
    /**
     * Created once per holder with no setter; every caller of getWatchParams gets the same object.
     */
    private final WatchParams watchParams = new WatchParams();

    public ChangelogServletParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    /**
     * Returns the live authors list, not a copy, so changes made through it are seen by later
     * callers.
     */
    public List<String> getAvailableAuthors() {
        return getAuthors();
    }

    public List<String> getAvailableBranches() {
        return getBranches();
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    /**
     * Package-private, so only classes in this package reach the lists under these names; outside
     * code goes through getAvailableAuthors and getAvailableBranches.
     */
    List<String> getAuthors() {
        return authors;
    }

    List<String> getBranches() {
        return branches;
    }

    public Boolean getNoData() {
        return noData;
    }

    public List<ChangeSet> getPartialChangeSetMatches() {
        return partialChangeSetMatches;
    }

    public Boolean getPartialMatch() {
        return isPartialMatch;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public ChangeSet getChangeset() {
        return changeset;
    }

    public List getSimilarChangeSetIds() {
        return similarChangeSetIds;
    }

    public ChangeSet getEarlierCs() {
        return earlierCs;
    }

    public ChangeSet getLaterCs() {
        return laterCs;
    }

    public FisheyeRepositoryExplorer getRepository() {
        return repository;
    }

    public FisheyeChangelogExplorer getChangelog() {
        return changelog;
    }

    public Integer getMaxFilesPerChangeset() {
        return maxFilesPerChangeset;
    }

    public FileRevision getInfo() {
        return info;
    }

    public Boolean getRequiresAuth() {
        return requiresAuth;
    }

    public void setNoData(Boolean noData) {
        this.noData = noData;
    }

    public void setPartialChangeSetMatches(List<ChangeSet> partialChangeSetMatches) {
        this.partialChangeSetMatches = partialChangeSetMatches;
    }

    public void setPartialMatch(Boolean partialMatch) {
        isPartialMatch = partialMatch;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setChangeset(ChangeSet changeset) {
        this.changeset = changeset;
    }

    public void setSimilarChangeSetIds(List similarChangeSetIds) {
        this.similarChangeSetIds = similarChangeSetIds;
    }

    public void setEarlierCs(ChangeSet earlierCs) {
        this.earlierCs = earlierCs;
    }

    public void setLaterCs(ChangeSet laterCs) {
        this.laterCs = laterCs;
    }

    public void setRepository(FisheyeRepositoryExplorer repository) {
        this.repository = repository;
    }

    public void setChangelog(FisheyeChangelogExplorer changelog) {
        this.changelog = changelog;
    }

    public void setMaxFilesPerChangeset(Integer maxFilesPerChangeset) {
        this.maxFilesPerChangeset = maxFilesPerChangeset;
    }

    public void setInfo(FileRevision info) {
        this.info = info;
    }

    public void setRequiresAuth(Boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    /**
     * The list reference is stored directly, not copied.
     */
    public void setChanges(List<ChangeSet> changes) {
        this.changes = changes;
    }

    public List<ChangeSet> getChanges() {
        return changes;
    }

    public WatchParams getWatchParams() {
        return watchParams;
    }
}
