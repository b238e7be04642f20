/*
 * Encodes text as a form or query value through the JDK's URLEncoder with UTF-8.
 */
package com.evbevex.fisheye.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FishEyeURLEncoder {

    /**
     * URL-encodes the text as UTF-8 (spaces become '+').
     */
    public static String encode(String s) {
        try {
            // Unlike ExpressionUtil.urlEncode, this also encodes '/'.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
