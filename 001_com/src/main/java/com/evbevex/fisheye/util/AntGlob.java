package com.evbevex.fisheye.util;

import java.util.regex.Pattern;

/**
 * An Ant style path pattern: '?' matches one character and '*' any run of characters within a
 * path component, '**' any number of whole components. A pattern starting with '/' is matched from
 * the root; any other pattern may match at any depth (as if it began with "**&#47;"). A pattern
 * ending with '/' matches everything below that directory.
 */
public class AntGlob {

    private final String pattern;
    private final boolean caseSensitive;
    private final Pattern regex;

    public AntGlob(String pattern) {
        this(pattern, true);
    }

    public AntGlob(String pattern, boolean caseSensitive) {
        this.pattern = pattern;
        this.caseSensitive = caseSensitive;
        this.regex = Pattern.compile(toRegex(pattern), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE);
    }

    public static boolean containsWildcards(String s) {
        return s.indexOf('*') >= 0 || s.indexOf('?') >= 0;
    }

    public static boolean containsPathSeperator(String s) {
        return s.indexOf('/') >= 0 || s.indexOf('\\') >= 0;
    }

    public String pattern() {
        return pattern;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean matches(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return regex.matcher(p).matches();
    }

    private static String toRegex(String glob) {
        String g = glob.replace('\\', '/');
        boolean anchored = g.startsWith("/");
        while (g.startsWith("/")) {
            g = g.substring(1);
        }
        if (g.endsWith("/")) {
            g = g + "**";
        }
        StringBuilder re = new StringBuilder(anchored ? "" : "(?:.*/)?");
        int i = 0;
        while (i < g.length()) {
            char c = g.charAt(i);
            if (c == '*' && i + 1 < g.length() && g.charAt(i + 1) == '*') {
                boolean slashAfter = i + 2 < g.length() && g.charAt(i + 2) == '/';
                if (slashAfter) {
                    re.append("(?:.*/)?");
                    i += 3;
                } else {
                    re.append(".*");
                    i += 2;
                }
                continue;
            }
            if (c == '*') {
                re.append("[^/]*");
            } else if (c == '?') {
                re.append("[^/]");
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
            i++;
        }
        return re.toString();
    }

    public String toString() {
        return pattern;
    }
}
