package com.evbevex.fisheye.util;

import java.util.Properties;

/**
 * Replaces ${name} references with the values of the named properties. Unknown references are
 * left as written.
 */
public class VariableSubstituter {

    public static String substituteRefs(String text, Properties props) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        int start;
        while ((start = text.indexOf("${", pos)) >= 0) {
            int end = text.indexOf('}', start + 2);
            if (end < 0) {
                break;
            }
            String value = props.getProperty(text.substring(start + 2, end));
            sb.append(text, pos, start);
            sb.append(value != null ? value : text.substring(start, end + 1));
            pos = end + 1;
        }
        sb.append(text.substring(pos));
        return sb.toString();
    }
}
