package com.evbevex.crucible.actions;

import com.atlassian.fisheye.scm.CruciblePathInfo;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.fisheye.web.WaybackSpec;

import javax.servlet.http.HttpServletRequest;

/**
 * A review action that also takes a repository path, "[~constraint/]repository/path", as its
 * action path info.
 */
public abstract class PathInfoBaseAction extends ReviewBaseAction {
    private String actionPathInfo;
    private CruciblePathInfo pathInfo;

    public String getActionPathInfo() {
        return actionPathInfo;
    }

    public void setActionPathInfo(String actionPathInfo) {
        this.actionPathInfo = actionPathInfo;
        this.pathInfo = null;
    }

    public CruciblePathInfo getPathInfo() {
        if (pathInfo == null) {
            pathInfo = new CruciblePathInfo(actionPathInfo);
        }
        return pathInfo;
    }

    /**
     * A request carrying "wbjump" asks for the constraint in its parameters: the path info is
     * rewritten to hold it and true tells the caller to redirect there.
     */
    protected boolean handleWaybackJump() {
        HttpServletRequest req = CrucibleFilter.getRequest();
        if (req.getParameter("wbjump") == null) {
            return false;
        }
        WaybackSpec wbSpec = WaybackSpec.fromRequest(req);
        setActionPathInfo(wbSpec.getUrlCommand() + "/" + getPathInfo().getFullPath().getPath());
        return true;
    }
}
