/*
 * Turns percent escapes in a Subversion path back into text in the given character encoding, and
 * returns the string itself when it has no '%'.
 */
package com.evbevex.fisheye.svn.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes the %XX escapes of a Subversion URL path. Unlike java.net.URLDecoder a '+' stays a '+'.
 */
public class SvnURLDecoder {

    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder result = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '%' without two characters after it is copied as it is, so "50%" stays "50%".
            if (c == '%' && i + 2 < s.length()) {
                bytes.reset();
                // A run of escapes is decoded together, so a multi-byte sequence such as "%C3%A9"
                // in UTF-8 becomes the single character é; a non-hex pair throws
                // NumberFormatException.
                while (i + 2 < s.length() && s.charAt(i) == '%') {
                    bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 3;
                }
                result.append(new String(bytes.toByteArray(), enc));
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }
}
