/*
 * Carries the state a watch-configuration action assembles, with the shared BaseActionParams fixed
 * at construction and everything else written through setters and read back unchanged. The author
 * and branch lists are created empty and never replaced. getAvailableAuthors and
 * getAvailableBranches reach them through package-private accessors, so both names return the same
 * list objects.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.user.FEUser;
import com.evbevex.fisheye.web.UserProfile;
import com.evbevex.fisheye.web.Watch;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class ConfigWatchActionParams {
    private WaybackSpec wbSpec;
    private Watch currentWatch;
    private UserProfile userProfile;
    private FEUser user;
    /**
     * No setter exists for either list, so filling them means adding to the list handed back by
     * the getters.
     */
    private final List<String> authors = new ArrayList<String>();
    private final List<String> branches = new ArrayList<String>();
    private Path path;
    private Path fpath;
    /**
     * Null until setLoggedIn runs, and unboxing it before then throws a NullPointerException.
     */
    private Boolean loggedIn;
    private final BaseActionParams baseParams;

    public ConfigWatchActionParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public List<String> getAvailableAuthors() {
        return getAuthors();
    }

    public List<String> getAvailableBranches() {
        return getBranches();
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public Watch getCurrentWatch() {
        return currentWatch;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public FEUser getUser() {
        return user;
    }

    /**
     * Package-private, so only classes in this package reach the list under this name; it is the
     * same object the public getAvailableAuthors returns.
     */
    List<String> getAuthors() {
        return authors;
    }

    List<String> getBranches() {
        return branches;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public Boolean getLoggedIn() {
        return loggedIn;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }

    public void setCurrentWatch(Watch currentWatch) {
        this.currentWatch = currentWatch;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public void setUser(FEUser user) {
        this.user = user;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }
}
