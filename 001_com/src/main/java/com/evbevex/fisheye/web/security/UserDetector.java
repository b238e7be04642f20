package com.evbevex.fisheye.web.security;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.LicensePolicyException;
import com.evbevex.fisheye.user.UserLogin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the user a request comes from (session or remember-me cookie, through the user manager).
 */
public class UserDetector {
    public UserLogin process(HttpServletRequest req, HttpServletResponse resp) throws LicensePolicyException {
        return AppConfig.getsConfig().getUserManager().getCurrentUser(req);
    }
}
