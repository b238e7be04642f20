/*
 * Forwards /project/KEY, with or without a trailing slash, to the review query page with the key
 * as its project parameter; the incoming query string is not carried over.
 */
package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/project/CR" lists the reviews of project CR.
 */
public class ProjectPermaidRewrite extends RewriteRule {
    public ProjectPermaidRewrite() {
        super("^/project/([A-Za-z][A-Za-z0-9]*)/?$");
    }

    public String rewrite(Matcher matcher, WrappedRequest request) {
        return "/cru/reviewQuery.do?project=" + encode(matcher.group(1));
    }
}
