package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.logging.Logs;

import java.text.ParsePosition;
import java.util.List;

public class P4CliUtils {

    /**
     * Logs the command line at debug level; the value after "-P" (a password) is masked.
     */
    public static void dumpCommandLine(String prefix, List<String> args) {
        if (!Logs.APP_LOG.isDebugEnabled()) {
            return;
        }
        StringBuilder sb = new StringBuilder(prefix).append(" Executing:");
        boolean mask = false;
        for (String a : args) {
            sb.append(' ').append(mask ? "****" : a);
            mask = "-P".equals(a);
        }
        Logs.APP_LOG.debug(sb.toString());
    }

    /**
     * @return the characters from pos up to the next space or tab (or the end); pos is left on
     *         that space
     */
    public static String getWord(String s, ParsePosition pos) {
        int start = pos.getIndex();
        int end = start;
        while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '\t') {
            end++;
        }
        pos.setIndex(end);
        return s.substring(start, end);
    }
}
