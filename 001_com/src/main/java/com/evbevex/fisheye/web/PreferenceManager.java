/*
 * Preferences are read from the cookie at most once per request and cached in a request attribute.
 * Later calls in the same request see any changes. doFilter copies request parameters onto
 * preferences whose names already exist; parameters with other names are ignored. The cookie is
 * written back only when a value changed.
 */
package com.evbevex.fisheye.web;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Keeps the browser preferences in a cookie. A request parameter named like a preference
 * (e.g. diffMode=y) changes it, and a changed preference is written back.
 */
public class PreferenceManager {
    public static final String COOKIE_NAME = "fe_prefs";
    private static final String REQUEST_KEY = "userPreferences";
    /**
     * One year in seconds, the unit Cookie.setMaxAge expects.
     */
    private static final int COOKIE_AGE = 60 * 60 * 24 * 365;

    public static CookiePreferences getPreferences(HttpServletRequest req) {
        CookiePreferences prefs = (CookiePreferences) req.getAttribute(REQUEST_KEY);
        if (prefs == null) {
            prefs = readCookie(req);
            req.setAttribute(REQUEST_KEY, prefs);
        }
        return prefs;
    }

    public static void doFilter(HttpServletRequest req, HttpServletResponse resp) {
        CookiePreferences prefs = getPreferences(req);
        Map map = prefs.getMap();
        // Iterates over a copy of the keys, so setValue can change the map during the loop.
        for (Object name : map.keySet().toArray()) {
            String val = req.getParameter((String) name);
            // A parameter equal to the stored value is skipped and sets nothing.
            if (val != null && !val.equals(map.get(name))) {
                prefs.setValue((String) name, val);
            }
        }
        if (prefs.isChanged()) {
            touchCookie(req, resp);
        }
    }

    /**
     * Reads the preferences afresh from the cookie, after a login.
     */
    public static void loadUserPreference(HttpServletRequest req) {
        // Overwrites the cached copy even when one already exists for this request.
        req.setAttribute(REQUEST_KEY, readCookie(req));
    }

    public static void touchCookie(HttpServletRequest req, HttpServletResponse resp) {
        Cookie c = new Cookie(COOKIE_NAME, getPreferences(req).asCookieValue());
        String ctx = req.getContextPath();
        // An empty context path would give an empty cookie path, so the root "/" is used instead.
        c.setPath(ctx == null || ctx.length() == 0 ? "/" : ctx);
        c.setMaxAge(COOKIE_AGE);
        resp.addCookie(c);
    }

    private static CookiePreferences readCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (Cookie c : cookies) {
                if (COOKIE_NAME.equals(c.getName())) {
                    // The first cookie with the matching name is used.
                    return CookiePreferences.fromCookie(c);
                }
            }
        }
        // No cookie yields a fresh default preferences object, so callers never get null.
        return new CookiePreferences();
    }
}
