/*
 * Reads request parameter strings into numbers, intervals and sizes; a missing or unparsable value
 * falls back to the caller's default.
 */
package com.evbevex.fisheye.web.util;

import com.evbevex.fisheye.util.Interval;
import java.awt.Dimension;
import javax.servlet.http.HttpServletRequest;

public class ParamUtils {

    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4x" or "" gives the
            // default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Interval parseSpan(String s, Interval defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return new Interval(s);
        } catch (NumberFormatException e) {
            // Only a NumberFormatException from the Interval constructor leads to the default.
            return defaultValue;
        }
    }

    /**
     * The image size asked for by the "w" and "h" request parameters.
     */
    public static Dimension getDimension(HttpServletRequest req, int defaultWidth, int defaultHeight) {
        // Each dimension falls back to its own default.
        return new Dimension(parseInt(req.getParameter("w"), defaultWidth), parseInt(req.getParameter("h"), defaultHeight));
    }
}
