package com.evbevex.fisheye.web.admin.interceptors;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.web.ServletUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionInvocation;
import com.opensymphony.xwork.interceptor.Interceptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Lets an admin action run only for a session that has logged in to admin (or a user with system
 * admin rights); anyone else gets the "login" result, with the page asked for kept for after.
 */
public class LoginInterceptor implements Interceptor {
    public static final String SESSION_KEY = "fisheye.admin.login";
    public static final String SUCCESS_URL_KEY = "fisheye.admin.successUrl";
    public static final String LOGIN_RESULT = "login";

    public void init() {
    }

    public void destroy() {
    }

    public String intercept(ActionInvocation invocation) throws Exception {
        Map session = invocation.getInvocationContext().getSession();
        HttpServletRequest req = ServletActionContext.getRequest();
        if (session.get(SESSION_KEY) != null || AppConfig.getsConfig().getUserManager().hasSysAdminPrivileges(req)) {
            return invocation.invoke();
        }
        session.put(SUCCESS_URL_KEY, ServletUtils.getOriginalRequestURIAndQueryString(req));
        return LOGIN_RESULT;
    }
}
