/*
 * Per-request repository context shared by the page parameter holders: config, engine, name, type,
 * status and cookie preferences, all fixed by the constructor. The watches-enabled flag is the
 * only field that can change after construction.
 */
package com.evbevex.fisheye.web.parameterbeans;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.web.CookiePreferences;

public class BaseActionParams {
    private final RepositoryConfig repositoryConfig;
    private final RepositoryEngine repositoryEngine;
    private final String repname;
    private final String reptype;
    private final RepositoryStatus slurpStatus;
    /**
     * Boxed Boolean that stays null until setWatchesEnabled is called, so callers that unbox it
     * must check for null first.
     */
    private Boolean isWatchesEnabled;
    private final CookiePreferences prefs;

    public BaseActionParams(RepositoryConfig rcfg,
                            RepositoryEngine engine,
                            String name,
                            String repositoryType,
                            RepositoryStatus status,
                            CookiePreferences preferences) {
        repositoryConfig = rcfg;
        repositoryEngine = engine;
        repname = name;
        reptype = repositoryType;
        slurpStatus = status;
        prefs = preferences;
    }

    public RepositoryConfig getRepositoryConfig() {
        return repositoryConfig;
    }


    public RepositoryEngine getRepositoryEngine() {
        return repositoryEngine;
    }

    public String getRepname() {
        return repname;
    }

    public String getReptype() {
        return reptype;
    }

    public RepositoryStatus getSlurpStatus() {
        return slurpStatus;
    }

    public Boolean getWatchesEnabled() {
        return isWatchesEnabled;
    }

    /**
     * Returns the preferences object passed to the constructor as-is.
     */
    public CookiePreferences getUserPrefs() {
        return prefs;
    }

    public void setWatchesEnabled(Boolean watchesEnabled) {
        isWatchesEnabled = watchesEnabled;
    }
}
