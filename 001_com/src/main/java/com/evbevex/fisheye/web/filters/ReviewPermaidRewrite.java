/*
 * Forwards /cru/KEY-NUM, with or without a trailing slash, to review.do with the key and number as
 * permaKey parameters and drops the query string; longer paths such as /cru/CR-12/edit do not
 * match.
 */
package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

/**
 * "/cru/CR-12" shows review CR-12.
 */
public class ReviewPermaidRewrite extends RewriteRule {
    public ReviewPermaidRewrite() {
        super("^/cru/([A-Za-z][A-Za-z0-9]*)-([0-9]+)/?$");
    }

    public String rewrite(Matcher matcher, WrappedRequest request) {
        return "/cru/review.do?permaKey.key=" + encode(matcher.group(1)) + "&permaKey.number=" + matcher.group(2);
    }
}
