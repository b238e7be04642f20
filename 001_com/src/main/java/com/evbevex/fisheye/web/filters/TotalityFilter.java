/*
 * Filters every HTTP request before the rest of the chain. It runs the path through an ordered
 * list of rewrite rules and forwards to the result if any rule changed it. Otherwise it redirects
 * to setup while setup is unfinished or the license is missing or terminated. It then detects the
 * user, sends them to login when required, and sends them to user admin when the license reports
 * excess users. Last, it sets request attributes and caching headers and runs the chain with the
 * request and response held in a thread-local, so the static getters work for code the chain
 * calls.
 */
package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.config.AdminConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.web.LoginServlet;
import com.evbevex.fisheye.web.PreferenceManager;
import com.evbevex.fisheye.web.ServletUtils;
import com.evbevex.fisheye.web.admin.interceptors.LoginInterceptor;
import com.evbevex.fisheye.web.security.UserDetector;
import com.evbevex.fisheye.web.util.WrappedRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TotalityFilter implements Filter {
    /**
     * Order matters: each rule sees the URL as already rewritten by the rules before it.
     */
    private final List<RewriteRule> rules = new ArrayList<RewriteRule>();

    /**
     * Holds a value only while filterChain.doFilter runs on the current thread; doFilter sets it
     * and restores the previous value afterwards.
     */
    private static final ThreadLocal<Context> context = new ThreadLocal<Context>();

    private static class Context {
        private HttpServletRequest request;
        private HttpServletResponse response;


        public Context(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
        }

        public HttpServletRequest getRequest() {
            return request;
        }

        public HttpServletResponse getResponse() {
            return response;
        }
    }

    /**
     * Rules are built once, with the two general rules first; the three extra rules are added only
     * when CRUCIBLE_MODE is set at init time.
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        rules.add(new JsonRewrite());
        rules.add(new AdminApiActionRewrite());
        if (FisheyeVersionInfo.CRUCIBLE_MODE) {
            rules.add(new ReviewPermaidRewrite());
            rules.add(new ProjectPermaidRewrite());
            rules.add(new CrucbileActionRewrite());
        }

    }

    /**
     * Only valid while this filter's chain call is in progress on the current thread; elsewhere
     * getContext throws a RuntimeException.
     */
    public static HttpServletRequest getRequest() {
        return getContext().getRequest();

    }

    public static HttpServletResponse getResponse() {
        return getContext().getResponse();
    }

    private static Context getContext() {
        Context c = context.get();
        if (c == null) {
            throw new RuntimeException("Called getContext outside request");
        }
        return c;
    }

    public void destroy() {
    }


    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests pass straight through with no rewriting, setup, login or context
        // handling.
        if (!(servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse)) {
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        HttpServletRequest req = (HttpServletRequest) servletRequest;
        HttpServletResponse resp = (HttpServletResponse) servletResponse;

        String url = ServletUtils.getPostContextPath(req);
        WrappedRequest wr = new WrappedRequest(req);

        // A rule that matches but returns null leaves the URL unchanged. If rule one rewrites "/a"
        // to "/b" and no later rule matches "/b", the request is forwarded once to "/b" and none
        // of the later checks run in this call.
        boolean redirectRequired = false;
        for (RewriteRule rule : rules) {
            Matcher matcher = rule.applyRule(url);
            if (matcher != null) {
                String rewrite = rule.rewrite(matcher, wr);
                if (rewrite != null) {
                    url = rewrite;
                    redirectRequired = true;
                }
            }

        }
        if (redirectRequired) {
            wr.getRequestDispatcher(url).forward(wr, resp);
            return;
        }

        // Static content and "/setup" itself are exempt, so the setup page and its resources still
        // load instead of redirecting to "/setup" in a loop.
        if (requiresSetup() && !isSetupUrl(url) && !isStaticContent(url)) {
            resp.sendRedirect(wr.getContextPath() + "/setup");
            return;
        }

        // A LicensePolicyException is not rethrown; its message goes to the "errormsg" request
        // attribute, and the user is sent to login unless the URL is exempt.
        boolean goToLoginDueToError = false;
        UserLogin user = null;
        try {
            UserDetector ud = new UserDetector();
            user = ud.process(wr, resp);
        } catch (LicensePolicyException lpe) {
            Logs.APP_LOG.warn("problem authenticating user: " + lpe.getMessage());
            wr.setAttribute("errormsg", lpe.getMessage());
            goToLoginDueToError = true;
        }


        // For an exempt URL neither branch runs. Otherwise login is checked first, and the
        // excess-user check only runs for a request that needs no login.
        if ((goToLoginDueToError || requiresLogin(user)) && !isOutsideLogin(url)) {
            LoginServlet.redirectToLogin(wr, resp);
            return;
        } else if (!isOutsideLogin(url)) {
            try {
                // No license skips this check; a positive excess count for either user kind
                // redirects every non-exempt request to user admin.
                if (AppConfig.getsConfig().getLicense() != null && (AppConfig.getsConfig().getLicense().getExcessFEUsers() > 0 || AppConfig.getsConfig().getLicense().getExcessCruUsers() > 0)) {
                    resp.sendRedirect(wr.getContextPath() + "/admin/userAdmin.do");
                    return;
                }
            } catch (DbException e) {
                Logs.APP_LOG.debug("Could not read users from database", e);
                throw new IOException("Could not read users from database");
            }
        }
        req.setAttribute("userAdminPriv", isUserAdmin(req));
        PreferenceManager.doFilter(wr, resp);
        setCachingHeaders(user, resp);
        // Saving and restoring the previous context keeps an outer invocation's request and
        // response intact if this filter runs again on the same thread inside the chain.
        Context oldctx = context.get();
        try {
            context.set(new Context(wr, resp));
            filterChain.doFilter(wr, resp);
        } finally {
            context.set(oldctx);
        }
    }

    /**
     * Creates a session if none exists. Returns true if the session holds the admin login key or
     * the user manager grants sysadmin rights; a database error yields false.
     */
    public boolean isUserAdmin(HttpServletRequest req) {
        HttpSession session = req.getSession(true);
        Object user = session.getAttribute(LoginInterceptor.SESSION_KEY);
        try {
            return (user != null) || AppConfig.getsConfig().getUserManager().hasSysAdminPrivileges(req);
        } catch (DbException e) {
            Logs.APP_LOG.debug("Could not read user privileges from database");
            return false;
        }
    }


    /**
     * Login is required only when no user was detected and the configuration forbids anonymous
     * access.
     */
    private boolean requiresLogin(UserLogin user) {
        if (user != null) {
            return false;
        }
        RootConfig root = AppConfig.getsConfig();
        if (root.getConfig().getSecurity().getAllowAnon()) {
            return false;
        }

        return true;
    }

    /**
     * Responses for identified users are marked private; anonymous responses keep whatever caching
     * headers they already have.
     */
    private void setCachingHeaders(UserLogin user, HttpServletResponse response) {
        if (user != null) {
            response.setHeader("Cache-Control", "private");
        }
    }

    /**
     * Setup is required if the initial setup is not done, there is no license, or the license is
     * terminated; the null check keeps isTerminated from running on a missing license.
     */
    private boolean requiresSetup() {
        RootConfig rootConfig = AppConfig.getsConfig();
        AdminConfig acfg = rootConfig.getAdminConfig();
        return !acfg.haveDoneInitialSetup() ||
                (rootConfig.getLicense() == null) ||
                rootConfig.getLicense().isTerminated();
    }

    /**
     * These paths skip both the login redirect and the excess-user redirect. "/admin" matches
     * exactly or as a "/admin/" prefix, so "/administrator" is not exempt.
     */
    private boolean isOutsideLogin(String path) {
        return isStaticContent(path)
                || isSetupUrl(path)
                || path.startsWith("/admin/")
                || path.equals("/admin")
                || path.equals("/login")
                || path.startsWith("/login/")
                || path.startsWith("/download/")
                || handlesOwnSecurity(path)
                || path.equals("/logout");
    }

    private boolean handlesOwnSecurity(String path) {

        return path.startsWith("/api")
                || path.startsWith("/rest-service/")
                || path.startsWith("/service/")
                || path.startsWith("/plugins/servlet/");

    }


    /**
     * Exact match only, so "/setup/" is not treated as the setup URL.
     */
    public static boolean isSetupUrl(String path) {
        return path.equals("/setup");
    }

    /**
     * Used by both the setup redirect and the login exemption, so these paths load even before
     * setup or login.
     */
    public static boolean isStaticContent(String path) {
        return (path.startsWith("/WEB-INF/")
                || path.equals("/favicon.ico")
                || path.startsWith("/static/")
                || path.startsWith("/uar/")
                || path.equals("/browser.css.jsp")
        );
    }
}
