/*
 * Helpers for writing text into HTML pages and URL paths: escapeString turns markup characters
 * into entities, urlEncode percent-encodes every byte outside a small set, and pluralise picks a
 * word form by count.
 */
package com.evbevex.fisheye.web.tags;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Escaping and encoding helpers for pages and URLs.
 */
public class ExpressionUtil {
    private static final String URL_SAFE = "-_.!~*'()/";

    /**
     * Replaces the five HTML-special characters, so the result can go into element text or into an
     * attribute quoted either way; null gives an empty string. For example a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    public static String escapeString(String s) {
        if (s == null) return "";
        StringBuffer buf = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }

    public static void escapeString(String s, PrintWriter out) {
        out.print(escapeString(s));
    }

    /**
     * Percent-encodes the UTF-8 bytes of s, leaving letters, digits, '/' and the unreserved marks
     * as they are, so a path keeps its slashes.
     */
    public static String urlEncode(String s) {
        if (s == null) return "";
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        StringBuffer buf = new StringBuffer(bytes.length + 16);
        for (byte b : bytes) {
            // The mask turns the signed byte into 0..255, so non-ASCII bytes get encoded: a space
            // gives %20, and é, whose UTF-8 bytes are C3 A9, gives %C3%A9.
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || (c < 128 && URL_SAFE.indexOf(c) >= 0)) {
                buf.append((char) c);
            } else {
                buf.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return buf.toString();
    }

    /**
     * Only exactly 1 takes the single form; 0 and negative counts take the plural.
     */
    public static String pluralise(String single, String plural, long n) {
        return n == 1 ? single : plural;
    }
}
