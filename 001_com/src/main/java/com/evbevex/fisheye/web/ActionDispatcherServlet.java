/*
 * Dispatches each request by its servlet path to an action class, after a fixed sequence of
 * checks. The checks are: known action, not Crucible-only, non-empty path, existing repository,
 * access permission, repository enabled, and repository running. It then runs a chain of actions,
 * each returning the next one, and sends 304 when the client's cached copy is recent enough. A
 * per-thread Disposer instance brackets the whole request. Client disconnects are swallowed
 * quietly, while other servlet errors have their cause chain logged and are rethrown.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.CustomContent;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.parameterbeans.BaseActionParams;
import com.evbevex.fisheye.web.rdiff.RDiffAction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ActionDispatcherServlet extends HttpServlet {

    /**
     * Keys are servlet paths without the leading slash; "viewrep" and "browse" both map to the
     * same class.
     */
    private static final Map<String, Class> ACTION_MAP = new HashMap<String, Class>();


    static {
        ACTION_MAP.put("viewrep", ViewRepositoryServlet.class);
        ACTION_MAP.put("browse", ViewRepositoryServlet.class);
        ACTION_MAP.put("search", SearchRepositoryServlet.class);
        ACTION_MAP.put("changelog", ChangelogServlet.class);
        ACTION_MAP.put("qsearch", QuickSearchAction.class);
        ACTION_MAP.put("rsscfg", ConfigRssAction.class);
        ACTION_MAP.put("watchcfg", ConfigWatchAction.class);
        ACTION_MAP.put("rdiff", RDiffAction.class);

        ACTION_MAP.put("chart", ChartPageAction.class);
        ACTION_MAP.put("author", AuthorPageAction.class);
    }

    public static final String STATIC_DIR = "static/kexg52";

    @Override
    public void init(final ServletConfig config) throws ServletException {
        super.init(config);

        // These application-scope attributes are set once at startup and are shared by every
        // request and page.
        final ServletContext ctx = config.getServletContext();
        ctx.setAttribute("CUSTOM_CONTENT", new CustomContent());
        ctx.setAttribute("FISHEYE_VERSION_INFO", new FisheyeVersionInfo());
        ctx.setAttribute("STATICDIR", STATIC_DIR);
        ctx.setAttribute("isCrucible", AppConfig.isCrucible());
    }

    /**
     * POST is handled exactly like GET.
     */
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
        try {
            doIt(req, resp);
        } catch (ServletException e) {
            // rc2 is the cause of the root cause, two levels below the thrown exception.
            Throwable rc = e.getRootCause();
            Throwable rc2 = null;
            if (rc != null) rc2 = rc.getCause();

            if (!squashExceptions(e, rc, rc2)) {
                // Follows nested ServletException root causes, logging each one, and stops at the
                // first cause of another type.
                while (rc != null) {
                    Logs.APP_LOG.info("Servlet Exception, rootcause=", rc);
                    if (rc instanceof ServletException) {
                        rc = ((ServletException) rc).getRootCause();
                    } else {
                        rc = null;
                    }
                }
                throw e;
            }
        }
    }

    private boolean squashExceptions(ServletException e, final Throwable cause1, final Throwable cause2) {
        // Returns true only when the second-level cause message equals one of two connection-drop
        // messages, ignoring case. The request then ends with debug logging instead of rethrowing.
        // cause1 is never null here, because doGet sets cause2 only from a non-null cause1.
        if (cause2 != null && cause2.getMessage() != null) {

            if (cause2.getMessage().equalsIgnoreCase("Connection reset by peer")
                || cause2.getMessage().equalsIgnoreCase("Broken pipe"))
            {
                Logs.APP_LOG.debug("Exception in client request: " +
                        e.getClass() + ": " + e.getMessage());

                Logs.APP_LOG.debug("caused by " +
                        cause1.getClass() + ": " + cause1.getMessage() + ", caused by " +
                        cause2.getClass() + ": " + cause2.getMessage());

                Logs.APP_LOG.debug("Request probably timed out or was cancelled by the client");

                return true;
            }
        }

        return false;
    }

    protected void doIt(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {

        // Stores the tour flag in a session, creating one if needed; inTourMode reads this
        // attribute later.
        if (req.getParameter("FETOUR") != null) {
            req.getSession(true).setAttribute("FETOUR", req.getParameter("FETOUR"));
        }
        RootConfig rootConfig = AppConfig.getsConfig();
        // Paired with the pop in finally, so the thread instance is released on every exit path,
        // including each early return.
        Disposer.pushThreadInstance();
        try {

            String actionName = req.getServletPath();
            // For example, "/browse" becomes "browse".
            if (actionName.startsWith("/")) actionName = actionName.substring(1);

            Class actionClass = ACTION_MAP.get(actionName);

            if (actionClass == null) {
                Logs.APP_LOG.info("unknown action " + actionName + " referer=" + req.getHeader("Referer"));

                ServletUtils.send404(req, resp,
                        "unknown action " + actionName);
                return;
            }
            
            // Runs after the action lookup, so an unknown action still gets a 404 in Crucible-only
            // mode.
            if (AppConfig.isCrucibleOnly()) {
                req.getRequestDispatcher("/WEB-INF/jsp/crucibleOnlyError.jsp").forward(req, resp);
                return;
            }

            if (Logs.APP_LOG.isDebugEnabled()) {
                Logs.APP_LOG.debug("mapped action " + actionName + " to " + actionClass + " pi = " + req.getPathInfo());
            }

            final FishEyePathInfo piHelper = parsePathInfo(req);
            if (Logs.APP_LOG.isDebugEnabled()) Logs.APP_LOG.debug("pi: " + piHelper.getRepname() + " " + piHelper.getLocalPath() + " " + piHelper.getCommandString());

            if (piHelper.isEmpty()) {
                resp.sendRedirect(req.getContextPath() + "/");
                return;
            }


            // check if such a repository exists or deny access
            String repname = piHelper.getRepname();
            RepositoryHandle h = AppConfig.getsConfig().getRepositoryManager().getRepository(repname);
            if (h == null) {
                ServletUtils.send404(req, resp, "no such repository - " + repname);
                return;
            }

            // ask user to auth or deny access
            UserManager um = rootConfig.getUserManager();
            UserLogin user = um.getCurrentUser(req);
            // An anonymous user is sent to log in; a logged-in user without permission gets 403.
            if (!um.hasPermissionToAccess(user, h)) {
                if (user == null) {
                    LoginServlet.redirectToLogin(req, resp);
                    return;
                } else {
                    resp.sendError(HttpServletResponse.SC_FORBIDDEN, "permission denied");
                    return;
                }
            }

            if (!h.getCfg().isEnabled()) {
                req.getRequestDispatcher("/WEB-INF/jsp/repositoryDisabled.jsp").forward(req, resp);
                return;
            }

            if (!h.isRunning()) {
                req.setAttribute("state", h.getStateDescription());
                String msg = h.getStatus().getMessage();
                if (!StringUtil.nullOrEmpty(msg)) {
                    req.setAttribute("status", msg);
                }
                req.getRequestDispatcher("/WEB-INF/jsp/repositoryNotRunning.jsp").forward(req, resp);
                return;
            }

            // Must run before baseParams is built, because its arguments read
            // piHelper.getEngine().
            piHelper.initEngine(h);

            BaseAction action;
            try {
                // Requires a public no-argument constructor; any failure becomes a
                // ServletException that carries only the action name.
                action = (BaseAction) actionClass.newInstance();
            } catch (Exception e) {
                throw new ServletException("error with action " + actionName);
            }

            {
                final RepositoryConfig rcfg = piHelper.getRepository();
                BaseActionParams baseParams = new BaseActionParams(rcfg,
                        piHelper.getEngine(),
                        rcfg.getName(),
                        piHelper.getEngine().getRevisionCache().getRepositoryType(),
                        piHelper.getEngine().getStatus(),
                        PreferenceManager.getPreferences(req));
                // Actions may replace "p" with their own parameter bean.
                req.setAttribute("p", baseParams);
                req.setAttribute("RepositoryConfig", baseParams.getRepositoryConfig());
                req.setAttribute("RepositoryEngine", baseParams.getRepositoryEngine());
                // Each action in the chain is set up with the same baseParams; processRequest
                // returns the next action, or null to stop.
                while (action != null) {
                    action.setupInternal(piHelper, req, resp, getServletContext(), baseParams);
                    action.setup();

                    boolean skipLastMod = !isHeadOrGet(req) || inTourMode(req);
                    // for PUT or POST we don't supply a last modified since then it could interfere with http caches
                    // we also don't supply a last modified header in tour mode as it would get confusing
                    if (!skipLastMod) {
                        long lastMod = action.computeLastModified();
                        // -1 means the action supplies no modification time, so no Last-Modified
                        // or 304 handling happens.
                        if (lastMod != -1) {
                            // The effective time is the latest of the action's time, the
                            // application's time and the user's preferences time.
                            lastMod = Math.max(lastMod, AppConfig.getLastModified());
                            if (baseParams.getUserPrefs().getLastModified() != null) {
                                lastMod = Math.max(lastMod, baseParams.getUserPrefs().getLastModified());
                            }

                            long ifModSince = req.getDateHeader("If-Modified-Since");
                            // HTTP dates have whole-second precision, so lastMod is truncated to
                            // seconds. For example, lastMod 5700 ms compares as 5000, and a header
                            // of 5000 yields 304. Returning here also ends the action chain.
                            if (ifModSince != -1 && (ifModSince >= (lastMod / 1000)*1000)) {
                                // see if we can just tell the use the content has been cached and is still valid
                                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                                return;
                            } else {
                                resp.setDateHeader("Last-Modified", lastMod);
                            }
                        }
                    }

                    action = action.processRequest(baseParams);
                }
            }
        } catch (DbException e) {
            Logs.APP_LOG.warn("problem during request", e);
            throw new ServletException(e);
        } catch (RepositoryHandle.StateException e) {
            Logs.APP_LOG.warn("problem during request", e);
            throw new ServletException(e);

        } finally {
            Disposer.popThreadInstance();
        }

    }

    private FishEyePathInfo parsePathInfo(final HttpServletRequest req) throws ServletException {
        FishEyePathInfo pi = new FishEyePathInfo(req);
        // A full path that reports isAbove() is rejected before any repository lookup.
        if (pi.getFullPath().isAbove()) {
            throw new ServletException("Relative path specified " + pi.getFullPath());
        }
        return pi;
    }

    private boolean inTourMode(final HttpServletRequest req) {
        // getSession(false) lets the tour check run without creating a session.
        HttpSession session = req.getSession(false);
        if (session == null) return false;
        Object fegState = session.getAttribute("FETOUR");
        return fegState != null;
    }


    private static boolean isHeadOrGet(final HttpServletRequest req) {
        // The method name is compared exactly, including case.
        return req.getMethod().equals("GET") || req.getMethod().equals("HEAD");
    }
}
