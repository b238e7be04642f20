package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URL rewrite applied by TotalityFilter: a pattern over the path after the context path, and
 * the path (with any query string) the request is forwarded to when it matches.
 */
public abstract class RewriteRule {
    private final Pattern pattern;

    protected RewriteRule(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * @return the match, or null when the rule does not apply to the URL
     */
    public Matcher applyRule(String url) {
        Matcher m = pattern.matcher(url);
        return m.matches() ? m : null;
    }

    /**
     * @return the URL to forward to, or null to leave the request as it is
     */
    public abstract String rewrite(Matcher matcher, WrappedRequest request);

    protected static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
