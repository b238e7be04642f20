/*
 * Holds the values an RSS-feed configuration action gathers for a request, alongside the shared
 * BaseActionParams fixed at construction. Scalar values are written through setters and read back
 * unchanged through matching getters, with no validation or defaults applied. The author and
 * branch lists are the exception: they are created empty, have no setters, and are filled by
 * adding to the list the getters return.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class ConfigRssActionParams {
    private String span;
    private Integer maxret;
    /**
     * Final and never replaced, so every call to getAvailableAuthors returns this same list, and
     * adding to that returned list is the only way to populate it; the branches list below works
     * the same way.
     */
    private final List<String> authors = new ArrayList<String>();
    private final List<String> branches = new ArrayList<String>();
    private Path path;
    private Path fpath;
    private String feedUrl;
    /**
     * The Boolean flags here stay null until their setters run, so a caller that unboxes one to
     * boolean before it is set gets a NullPointerException.
     */
    private Boolean authAllowed;
    private Boolean requiresAuth;
    private Boolean isPreCooked;
    private Boolean recurse;
    /**
     * Typed as an Interval while span is kept as the raw String; the two are stored independently
     * and nothing here converts one into the other.
     */
    private Interval defaultSpan;
    private Integer defaultMaxret;
    private WaybackSpec wbSpec;
    private final BaseActionParams baseParams;

    public ConfigRssActionParams(BaseActionParams params) {
        baseParams = params;
    }

    public BaseActionParams getBaseParams() {
        return baseParams;
    }

    public List<String> getAvailableAuthors() {
        return authors;
    }

    public List<String> getAvailableBranches() {
        return branches;
    }

    public String getSpan() {
        return span;
    }

    public Integer getMaxret() {
        return maxret;
    }

    public Path getPath() {
        return path;
    }

    public Path getFpath() {
        return fpath;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public Boolean getAuthAllowed() {
        return authAllowed;
    }

    public Boolean getRequiresAuth() {
        return requiresAuth;
    }

    public Boolean getPreCooked() {
        return isPreCooked;
    }

    public Boolean getRecurse() {
        return recurse;
    }

    public Interval getDefaultSpan() {
        return defaultSpan;
    }

    public Integer getDefaultMaxret() {
        return defaultMaxret;
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public void setSpan(String span) {
        this.span = span;
    }

    public void setMaxret(Integer maxret) {
        this.maxret = maxret;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public void setFpath(Path fpath) {
        this.fpath = fpath;
    }

    public void setFeedUrl(String feedUrl) {
        this.feedUrl = feedUrl;
    }

    public void setAuthAllowed(Boolean authAllowed) {
        this.authAllowed = authAllowed;
    }

    public void setRequiresAuth(Boolean requiresAuth) {
        this.requiresAuth = requiresAuth;
    }

    public void setPreCooked(Boolean preCooked) {
        isPreCooked = preCooked;
    }

    public void setRecurse(Boolean recurse) {
        this.recurse = recurse;
    }

    public void setDefaultSpan(Interval defaultSpan) {
        this.defaultSpan = defaultSpan;
    }

    public void setDefaultMaxret(Integer defaultMaxret) {
        this.defaultMaxret = defaultMaxret;
    }

    public void setWbSpec(WaybackSpec wbSpec) {
        this.wbSpec = wbSpec;
    }
}
