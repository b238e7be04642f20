package com.evbevex.fisheye.web.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request as the filters hand it on to the rest of the application.
 */
public class WrappedRequest extends HttpServletRequestWrapper {

    public WrappedRequest(HttpServletRequest request) {
        super(request);
    }
}
