/*
 * Base class for web request handlers. setupInternal binds the request, response, servlet context,
 * path info and the engine's revision cache and name, and must run before anything else reads
 * these fields. Subclasses may parse a wayback spec from the path into mWB and implement
 * handleRequest, which is invoked through processRequest; that method turns a
 * PathNotFoundException into a 404. The helpers redirect on wayback jumps and watch toggles, fill
 * the branch and author dropdowns, and report the current user's watch state, and all of them read
 * the shared fields and mWB.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.PathNotFoundException;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.parameterbeans.ViewFileActionParams;
import com.evbevex.fisheye.web.parameterbeans.WatchParams;
import com.evbevex.fisheye.web.tags.ExpressionUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseAction {

    private FishEyePathInfo mPI;
    private HttpServletRequest mReq;
    private HttpServletResponse mRes;
    private ServletContext mServletContext;
    private RevisionCache mRepositoryCache;
    private String mRepName;

    /**
     * Stays null unless parseWaybackSpec finds a spec in the path, so every reader checks it for
     * null first.
     */
    protected WaybackSpec mWB;

    /**
     * A branch from the wayback spec takes precedence; only when it is absent does the revision
     * cache's implied branch for the physical path apply.
     */
    public String getBranchConstraint(Path physicalPath) {
        String br = (mWB == null) ? null : mWB.getBranch();
        if (br == null) {
            br = mRepositoryCache.getImpliedBranch(physicalPath);
        }
        return br;
    }

    public FishEyePathInfo getPathInfo() {
        return mPI;
    }

    public HttpServletRequest getRequest() {
        return mReq;
    }

    public HttpServletResponse getResponse() {
        return mRes;
    }

    public ServletContext getServletContext() {
        return mServletContext;
    }

    /**
     * Anonymous use needs both the global allowAnon setting and the repository's own flag, so
     * either one being off forces authentication.
     */
    public boolean requiresAuth() {
        return !AppConfig.getsConfig().getConfig().getSecurity().getAllowAnon() ||
        !getPathInfo().getRepository().isAnonAccessAllowed();
    }

    /**
     * Watches are enabled for the request only when a mailer is configured and the repository
     * enables watches.
     */
    final void setupInternal(FishEyePathInfo pi, HttpServletRequest req, HttpServletResponse res,
                             ServletContext sctx, BaseActionParams params) {
        this.mPI = pi;
        this.mReq = req;
        this.mRes = res;
        this.mServletContext = sctx;
        this.mRepositoryCache = pi.getEngine().getRevisionCache();
        this.mRepName = pi.getEngine().getName();

        params.setWatchesEnabled(isMailerConfigured() && pi.getRepository().isWatchesEnabled());
    }

    /**
     * Hook for subclass initialisation; the default does nothing.
     */
    public void setup() {

    }

    public RevisionCache getRepositoryCache() {
        return mRepositoryCache;
    }

    protected CookiePreferences getUserPreferences() {
        return PreferenceManager.getPreferences(getRequest());
    }

    /**
     * Jump to the URL if there is a wayback command specified in the query string
     *
     * @param mmodeUrl The URL prefix (e.g. "/changes")
     */
    protected boolean handleWaybackJump(String mmodeUrl) throws IOException {
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();

        // Only the presence of wbjump matters. With context "/fe" and mmodeUrl "/changes", the
        // target is "/fe/changes", then the spec's URL command, then "/" and the URL-encoded full
        // path. Returning true tells the caller a redirect was sent.
        if (req.getParameter("wbjump") != null) {
            WaybackSpec wbSpec = WaybackSpec.fromRequest(req);
            String url = req.getContextPath() + mmodeUrl + wbSpec.getUrlCommand() + "/" + ExpressionUtil.urlEncode(pi.getFullPath().getPath());
            getResponse().sendRedirect(url);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parse the WaybackSpec from the URL
     */
    protected void parseWaybackSpec() {
        WaybackSpec wbSpec = WaybackSpec.fromPathInfo(getPathInfo());
        // A null spec leaves any earlier mWB in place rather than clearing it.
        if (wbSpec != null) {
            this.mWB = wbSpec;
        }
    }

    /**
     * Sentinel returned by the default computeLastModified; it widens to the long -1.
     */
    public static final int MOD_ALWAYS_SEND = -1;

    public long computeLastModified() {
        return MOD_ALWAYS_SEND;
    }

    protected long computeRepositoryLastModified() {
        // Uses the repository handle's last-modified time, which subclasses can return from
        // computeLastModified.
        return mPI.getHandle().getLastModified();
    }


    /**
     * Appends to the caller's lists. If the wayback branch or author is not among the found
     * values, it is inserted at index 0 so the current selection still appears.
     */
    protected void setupWaybackDropdowns(List<String> branches, List<String> authors) throws DbException {
        Path lpath = getPathInfo().getLocalPath();
        RevisionCache crep = getPathInfo().getEngine().getRevisionCache();
        // the current branch and author are added even if they aren't part of the dropdown
        branches.addAll(crep.findBranches(lpath));
        authors.addAll(crep.findAuthors(lpath));
        if (mWB != null) {
            if (mWB.getBranch() != null && !branches.contains(mWB.getBranch())) {
                branches.add(0, mWB.getBranch());
            }
            if (mWB.getAuthor() != null && !authors.contains(mWB.getAuthor())) {
                authors.add(0, mWB.getAuthor());
            }
        }
    }


    /**
     * A null result means a 404 has already been sent, which ends the action chain.
     */
    public BaseAction processRequest(BaseActionParams params) throws IOException, DbException, ServletException {
        try {
            return handleRequest(params);
        } catch (PathNotFoundException e) {
            send404(e.getMessage());
            return null;
        }
    }

    /**
     * @param params The params object for the request
     * @return The new action to now process.  This allows a chain of action to be built including forwards.
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     * @throws com.evbevex.fisheye.rep.DbException
     *
     */
    public abstract BaseAction handleRequest(BaseActionParams params) throws ServletException, IOException, DbException;

    /**
     * An easy way to send a 404 response
     *
     * @param msg The text to appear on the 404 page
     * @throws java.io.IOException
     */
    protected void send404(String msg) throws IOException {
        ServletUtils.send404(getRequest(), getResponse(), msg);
    }


    /**
     * The status is set before the forward so the JSP renders with a 404. The revision goes into
     * params for the page to show.
     */
    protected void sendFileDeleted(FileRevision rev, ViewFileActionParams params) throws IOException, ServletException {
        Logs.APP_LOG.info("404: " + rev.getPath() + " of revision " + rev.getRevision() + " deleted. Referer=" + getRequest().getHeader("Referer"));
        params.setFileRevision(rev);
        getResponse().setStatus(HttpServletResponse.SC_NOT_FOUND);
        getRequest().getRequestDispatcher("/WEB-INF/jsp/annotate_not_found.jsp").forward(getRequest(), getResponse());
    }

    protected boolean isMailerConfigured() {
        Mailer mailer = AppConfig.getsConfig().getMailer();
        return mailer != null && mailer.isConfigured();
    }

    /**
     * Toggles the user's watch on the current path if requested, and records whether the user is watching it.
     *
     * @param mmodeUrl The URL prefix (e.g. "/changes")
     * @throws java.io.IOException
     */
    protected boolean handleWatches(String mmodeUrl, WatchParams params) throws IOException {
        FishEyePathInfo pi = getPathInfo();
        HttpServletRequest req = getRequest();
        HttpServletResponse res = getResponse();
        Path lPath = pi.getLocalPath();

        // Anonymous visitors skip the whole block, so for them nothing is toggled and watching is
        // never set.
        UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(req);
        if (user != null) {
            WatchManager wm = AppConfig.getsConfig().getWatchManager();
            String watchParam = req.getParameter("watch");
            if (watchParam != null) {
                boolean toggled = false;
                // The delete before the add keeps at most one watch per user, repository and path,
                // and replaces any old wayback spec with the current mWB. A database error is only
                // logged, and the redirect still happens.
                if ("on".equals(watchParam)) {
                    try {
                        wm.deleteWatch(user.getUsername(), this.mRepName, lPath);
                        wm.addWatch(user.getUsername(), this.mRepName, lPath, mWB);
                    } catch (com.evbevex.fisheye.rep.DbException e) {
                        Logs.APP_LOG.error("Error adding watch", e);
                    }
                    PreferenceManager.touchCookie(req, res);
                    toggled = true;
                } else if ("off".equals(watchParam)) {
                    try {
                        wm.deleteWatch(user.getUsername(), this.mRepName, lPath);
                    } catch (com.evbevex.fisheye.rep.DbException e) {
                        Logs.APP_LOG.error("Error deleting watch", e);
                    }
                    PreferenceManager.touchCookie(req, res);
                    toggled = true;
                }
                if (toggled) {
                    // The redirect URL drops the watch parameter, so reloading the page does not
                    // toggle the watch again. A null mWB adds no command segment.
                    String url = req.getContextPath() + mmodeUrl + ((mWB != null) ? mWB.getUrlCommand() : "") + "/" + ExpressionUtil.urlEncode(pi.getFullPath().getPath());
                    getResponse().sendRedirect(url);
                    return true;
                }
            }
            params.setWatching(isWatchingPath(lPath));
        }
        return false;
    }

    /**
     * This returns false for a missing user, for no stored watch, and for a database error, which
     * is logged.
     */
    protected boolean isWatchingPath(Path path) {
        try {
            UserLogin user = AppConfig.getsConfig().getUserManager().getCurrentUser(getRequest());
            if (user == null) return false;
            WatchManager wm = AppConfig.getsConfig().getWatchManager();
            Watch watch = wm.getWatch(user.getUsername(), mRepName, path);
            return watch != null;
        } catch (DbException e) {
            Logs.APP_LOG.error("Error accessing watch", e);
            return false;
        }
    }
}
