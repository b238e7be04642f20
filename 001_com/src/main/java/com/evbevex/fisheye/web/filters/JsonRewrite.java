package com.evbevex.fisheye.web.filters;

import com.evbevex.fisheye.web.util.WrappedRequest;

import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

/**
 * "/json/..." is the same page asked for by script: the request is forwarded to "/..." marked as
 * an ajax request, so that pages such as login answer in JSON.
 */
public class JsonRewrite extends RewriteRule {
    public static final String AJAX_ATTRIBUTE = "fisheye.ajax";

    public JsonRewrite() {
        super("^/json(/.*)$");
    }

    public String rewrite(Matcher matcher, WrappedRequest request) {
        request.setAttribute(AJAX_ATTRIBUTE, Boolean.TRUE);
        String qs = request.getQueryString();
        return qs == null ? matcher.group(1) : matcher.group(1) + "?" + qs;
    }

    public static boolean isAjaxRequest(HttpServletRequest req) {
        return req.getAttribute(AJAX_ATTRIBUTE) != null || "XMLHttpRequest".equals(req.getHeader("X-Requested-With"));
    }
}
