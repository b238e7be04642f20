/*
 * Maps each request path to a same-named ".jsp" file under the webapp directory when that file
 * exists. Conditional GETs for such files are answered with 304, using the later of the file's and
 * the application's modification time. Paths with no JSP file are forwarded unchanged, and paths
 * under WEB-INF are refused. A static helper separately reduces the User-Agent header to a short
 * browser name.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a request path from its ".jsp" counterpart in the webapp when one exists,
 * otherwise forwards the path unchanged.
 *
 */
public class UserAgentRewriteServlet extends HttpServlet {
    File mWebroot;

    public void init() throws ServletException {
        super.init();
        // Resolved once in init; handleRemap resolves every request path against it.
        mWebroot = AppConfig.getWebAppLocation().getAbsoluteFile();
        Logs.APP_LOG.debug("webapp root is " + mWebroot);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pi = req.getPathInfo();
        if (null == pi) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The check is case-insensitive, so "/Web-Inf/..." is refused as well, before any file
        // lookup.
        if (pi.toLowerCase().startsWith("/web-inf")) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        // mangle the URI
        if (handleRemap(req, resp, pi + ".jsp"))
            return;

        // we haven't remapped these
        req.getRequestDispatcher(pi).forward(req, resp);
    }

    public boolean handleRemap(HttpServletRequest req, HttpServletResponse resp, String path) throws IOException, ServletException {

        File f = new File(mWebroot, path);
        if (f.isFile()) {
            long lastMod = f.lastModified();
            // An application-wide change also invalidates cached pages, because the later
            // timestamp wins.
            lastMod = Math.max(lastMod, AppConfig.getLastModified());
            long ifModSince = req.getDateHeader("If-Modified-Since");
            // HTTP dates carry whole seconds, so the time is truncated first; 1234567 ms becomes
            // 1234000 and then matches a header that echoes that second.
            if (ifModSince != -1 && ifModSince >= (lastMod / 1000 * 1000)) {
                if (Logs.APP_LOG.isDebugEnabled()) Logs.APP_LOG.debug("UAR: sent not-modified for " + path);
                resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return true;
            }
            resp.setDateHeader("Last-Modified", lastMod);
            req.getRequestDispatcher(path).forward(req, resp);
            return true;
        }
        return false;
    }

    private static final String[][] sMappings = {{"konqueror", "konqueror"}, {"firefox", "firefox"}, {"safari", "safari"}, {"omniweb", "omniweb"}, {"opera", "opera"}, {"webtv", "webtv"}, {"icab", "icab"}, {"msie", "msie"}, {"msie", "msie"},};

    public static String getUserAgentName(HttpServletRequest request) {
        // userAgent
        String ua = request.getHeader("User-Agent");
        if (ua == null) {
            return null;
        }
        ua = ua.toLowerCase();
        // The first match in table order wins, so a header containing both "firefox" and "safari"
        // yields "firefox".
        for (String[] sMapping : sMappings) {
            String match = sMapping[0];
            String value = sMapping[1];
            if (checkIt(ua, match)) {
                return value;
            }
        }

        // netscape is tricky because some browsers say they are netscape when they are not
        if (!checkIt(ua, "compatible")) {
            return "netscape";
        }
        return null;
    }

    private static boolean checkIt(String ua, String match) {
        return ua.indexOf(match) != -1;
    }
}
