/*
 * A servlet filter that handles each request in order: it resolves the logged-in user, installs a
 * per-thread Context holding the request and response, pushes that user as the effective principal
 * on the TxTemplate, and then runs the rest of the chain. The static accessors let code further
 * down the same thread reach the Context, and they throw IllegalStateException when no filter
 * invocation is active. Nested invocations save the previous Context and restore it on exit, and
 * only the outermost one commits the Hibernate transaction and closes the session. The whole
 * invocation sits between a Disposer push and pop.
 */
package com.evbevex.crucible.filters;

import com.atlassian.crucible.spi.TxTemplate;
import com.evbevex.crucible.CrucibleVersionInfo;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.Disposer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrucibleFilter implements Filter {
    /**
     * Per-request holder whose Source objects and project codes are loaded on first use and cached
     * for the life of this Context only.
     */
    public static class Context {
        public final HttpServletRequest request;
        public final HttpServletResponse response;

        /**
         * Non-HTTP request or response objects make these casts throw ClassCastException.
         */
        public Context(ServletRequest req, ServletResponse resp) {
            this.request = (HttpServletRequest) req;
            this.response = (HttpServletResponse) resp;
        }

        private final Map<String, Source> sources = new HashMap<String, Source>();
        public Source getSource(String sourceName) {
            // A null name skips the factory, and sources.get(null) then returns null. A factory
            // result of null is still stored under its key, so containsKey stays true and the
            // factory is not asked again within this request.
            if (sourceName != null && !sources.containsKey(sourceName)) {
                sources.put(sourceName, getSourceFactory().getSource(sourceName, request));
            }
            return sources.get(sourceName);
        }

        private SourceFactory sourceFactory;

        /**
         * The factory is looked up from SpringContext on the first call and reused after that.
         */
        private SourceFactory getSourceFactory() {
            if (sourceFactory == null) {
                sourceFactory = (SourceFactory) SpringContext.getComponent("sourceFactory");
            }
            return sourceFactory;
        }

        private List<String> projectCodes;

        /**
         * Project keys are fetched once per Context, so keys added later in the same request are
         * not seen.
         */
        public List<String> getAllProjectCodes() {
            if (projectCodes == null) {
                ProjectManager projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
                projectCodes = projectManager.getAllProjectKeys();
            }
            return projectCodes;
        }
    }

    /**
     * Looked up from SpringContext on every call, with no caching.
     */
    public static TxTemplate getTxTemplate() {
        return (TxTemplate) SpringContext.getComponent("txTemplate");
    }

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<Context>();

    /**
     * Fails both when no filter invocation is active on this thread and after the outermost
     * invocation has reset CONTEXT to null.
     */
    private static Context getContext() {
        Context ctx = CONTEXT.get();
        if (ctx == null) {
            throw new IllegalStateException("Context not available, filter already exited");
        }
        return ctx;
    }

    public static boolean hasContext() {
        return CONTEXT.get() != null;
    }

    public static HttpServletRequest getRequest() {
        return getContext().request;
    }

    public static HttpServletResponse getResponse() {
        return getContext().response;
    }

    /**
     * Read from the TxTemplate's effective principal rather than from the Context, so this works
     * without getContext.
     */
    public static CrucibleUser getCurrentUser() {
        return getTxTemplate().getEffectiveCrucibleUser();
    }

    public static Principal getCurrentPrincipal() {
        return getTxTemplate().getEffectivePrincipal();
    }

    public static List<String> getAllProjectCodes() {
        return getContext().getAllProjectCodes();
    }

    /**
     * Rebuilt from the current request on every call.
     */
    public static String getSiteURL() {
        return getBaseUrl(getRequest());
    }

    public static Source getSource(String sourceName) {
        return getContext().getSource(sourceName);
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {

        Disposer.pushThreadInstance();
        try {


            // A non-null value means this call is nested inside another invocation of this filter
            // on the same thread.
            final Context oldContext = CONTEXT.get();
            TxTemplate txTemplate = getTxTemplate();
            try {
                UserLogin login = getCurrentLogin(servletRequest);
                CrucibleUser crucibleUser = getCurrentUser(login);
                CONTEXT.set(new Context(servletRequest, servletResponse));
                txTemplate.pushEffectivePrincipal(login, crucibleUser);

                filterChain.doFilter(servletRequest, servletResponse);
            } finally {
                // Popping in finally keeps the principal stack balanced with the push, even when
                // the chain throws.
                txTemplate.popEffectivePrincipal();
                // This can be null if code downstream cleared the Context through
                // setContext(null), and in that case no commit happens.
                final Context currentContext = CONTEXT.get();

                // only the outermost filter invocation commits and closes the session
                if (currentContext != null && oldContext == null) {
                    HibernateUtil.commitTransaction();
                    HibernateUtil.closeSession();
                }
                // Restoring the saved Context lets an outer invocation see its own request again.
                // At the outermost level this resets CONTEXT to null.
                CONTEXT.set(oldContext);
            }
        }
        finally {
            Disposer.popThreadInstance();
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
        ServletContext sc = filterConfig.getServletContext();
        sc.setAttribute("CRUCIBLE_VERSION_INFO", new CrucibleVersionInfo());
    }

    public void destroy() {
    }

    /**
     * An anonymous request, where login is null, yields a null user.
     */
    private CrucibleUser getCurrentUser(UserLogin login) {
        if (login == null) {
            return null;
        }

        return CrucibleUserManager.createUser(login.getUsername());
    }

    private UserLogin getCurrentLogin(ServletRequest request) {
        UserManager um = AppConfig.getsConfig().getUserManager();
        final UserLogin login = um.getCurrentUser((HttpServletRequest) request);
        return login;
    }

    private static String getBaseUrl(HttpServletRequest req) {
        StringBuffer url = new StringBuffer(48);

        String scheme = req.getScheme();
        url.append(scheme).append("://").append(req.getServerName());

        int port = req.getServerPort();
        if (port > 0 && (scheme.equalsIgnoreCase("http") && port != 80 || scheme.equalsIgnoreCase("https") && port != 443)) {
            url.append(':').append(port);
        }

        String ctx;

        ctx = req.getContextPath();
        if (!ctx.startsWith("/"))
            url.append("/");
        url.append(ctx);

        // The trailing-slash check guarantees that the result always ends with "/".
        char lastc = url.charAt(url.length() - 1);
        if (lastc != '/') {
            url.append("/");
        }

        return url.toString();
    }

    /**
     * Installs or clears this thread's Context outside doFilter. An enclosing doFilter still
     * restores its saved Context when it exits.
     */
    public static void setContext(Context c) {
        CONTEXT.set(c);
    }
}
