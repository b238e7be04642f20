/*
 * Forwards review action URLs of the form /cru/KEY-NUM/action-name[/path] to /cru/actionName.do,
 * passing the key, the number, the optional path and the original query string as parameters.
 */
package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/cru/CR-12/edit-search/rep/path" runs the review action editSearch for review CR-12, with
 * "/rep/path" as its actionPathInfo; the action name is the dashed word in camel case.
 */
public class CrucbileActionRewrite extends RewriteRule {
    public CrucbileActionRewrite() {
        // Group 1 is the key, 2 the number, 3 the dashed action name, which starts with a letter,
        // and 4 the optional path, which starts with "/".
        super("^/cru/([A-Za-z][A-Za-z0-9]*)-([0-9]+)/([a-zA-Z][a-zA-Z-]*)(/.*)?$");
    }

    public String rewrite(Matcher matcher, WrappedRequest request) {
        StringBuffer action = new StringBuffer();
        boolean upper = false;
        for (char c : matcher.group(3).toCharArray()) {
            // Each dash is dropped and the next character upper-cased, so "edit-search" gives
            // "editSearch", "a--b" gives "aB" and a trailing dash adds nothing.
            if (c == '-') {
                upper = true;
            } else {
                action.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        StringBuffer url = new StringBuffer("/cru/").append(action).append(".do?permaKey.key=").append(encode(matcher.group(1)))
                .append("&permaKey.number=").append(matcher.group(2));
        if (matcher.group(4) != null) {
            url.append("&actionPathInfo=").append(encode(matcher.group(4)));
        }
        String qs = request.getQueryString();
        // The incoming query string goes on as it is, after the rewritten parameters.
        if (qs != null) url.append('&').append(qs);
        return url.toString();
    }
}
