/*
 * Static servlet helpers: one sends a 404 response, one gives the request URI with its query
 * string as it stood before a forward, and one gives the URI without the context path.
 */
package com.evbevex.fisheye.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils {
    private static final String FORWARD_REQUEST_URI = "javax.servlet.forward.request_uri";
    private static final String FORWARD_QUERY_STRING = "javax.servlet.forward.query_string";

    public static void send404(HttpServletRequest req, HttpServletResponse resp, String msg) throws IOException {
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
    }

    /**
     * @return the request URI with its query string, as the browser asked for it before any forward
     */
    public static String getOriginalRequestURIAndQueryString(HttpServletRequest req) {
        // The container sets these standard attributes on a forwarded request, so their presence
        // means the current URI is the forward target.
        String uri = (String) req.getAttribute(FORWARD_REQUEST_URI);
        String qs;
        if (uri != null) {
            qs = (String) req.getAttribute(FORWARD_QUERY_STRING);
        } else {
            uri = req.getRequestURI();
            qs = req.getQueryString();
        }
        return qs == null ? uri : uri + "?" + qs;
    }

    /**
     * @return the request URI without the context path, e.g. "/browse/rep/a.txt"
     */
    public static String getPostContextPath(HttpServletRequest req) {
        String uri = req.getRequestURI();
        String ctx = req.getContextPath();
        if (ctx != null && uri.startsWith(ctx)) {
            uri = uri.substring(ctx.length());
        }
        // With context "/fe", "/fe/browse/rep" gives "/browse/rep", and "/fe" itself gives "/".
        return uri.length() == 0 ? "/" : uri;
    }
}
