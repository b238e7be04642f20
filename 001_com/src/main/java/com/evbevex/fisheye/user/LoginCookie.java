package com.evbevex.fisheye.user;

import javax.servlet.http.Cookie;

/**
 * A login cookie made for a path: its name, the token it carries and how long it lives (seconds,
 * -1 for the browser session).
 */
public class LoginCookie {
    public static final String NAME = "remember";

    private final LoginCookieToken token;
    private final String path;
    private final int maxAge;

    public LoginCookie(LoginCookieToken token, String path, int maxAge) {
        this.token = token;
        this.path = path;
        this.maxAge = maxAge;
    }

    public String getName() {
        return NAME;
    }

    public String getValue() {
        return token.encode();
    }

    public String getPath() {
        return path;
    }

    public LoginCookieToken getToken() {
        return token;
    }

    public Cookie toCookie() {
        Cookie c = new Cookie(NAME, getValue());
        c.setPath(path);
        c.setMaxAge(maxAge);
        return c;
    }

    public String toString() {
        return getValue();
    }
}
