package com.evbevex.fisheye.user;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The value of a remember-me cookie or API auth token: "username:expiry:signature", the username
 * URL-encoded, the expiry in ms since the epoch and the signature as the user manager makes it.
 */
public class LoginCookieToken {
    private final String username;
    private final long expiry;
    private final String signature;

    public LoginCookieToken(String username, long expiry, String signature) {
        this.username = username;
        this.expiry = expiry;
        this.signature = signature;
    }

    public String getUsername() {
        return username;
    }

    public long getExpiry() {
        return expiry;
    }

    public String getSignature() {
        return signature;
    }

    public String encode() {
        try {
            return URLEncoder.encode(username, "UTF-8") + ":" + expiry + ":" + signature;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the token, or null when the text is not one
     */
    public static LoginCookieToken decode(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.split(":", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            return new LoginCookieToken(URLDecoder.decode(parts[0], "UTF-8"), Long.parseLong(parts[1]), parts[2]);
        } catch (NumberFormatException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
