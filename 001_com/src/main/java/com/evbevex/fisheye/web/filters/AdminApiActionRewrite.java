package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * The admin config API: "/api/config[/...]" goes to the config action with the rest of the path
 * as its actionPathInfo and the HTTP method choosing what it does.
 */
public class AdminApiActionRewrite extends RewriteRule {
    public AdminApiActionRewrite() {
        super("^/api/config(/.*)?$");
    }

    public String rewrite(Matcher matcher, WrappedRequest request) {
        String pi = matcher.group(1) == null ? "/" : matcher.group(1);
        return "/admin/api/config.do?actionPathInfo=" + encode(pi);
    }
}
