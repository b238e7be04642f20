package com.evbevex.fisheye.util;

/**
 * A dotted release number such as "1.6.6"; parts compare as numbers where both are numbers, else
 * as text, and a missing part counts as 0 ("1.6" equals "1.6.0").
 */
public class VersionNumber implements Comparable<VersionNumber> {

    private final String[] parts;

    public VersionNumber(String version) {
        parts = version.trim().split("[.\\-_]");
    }

    public int compareTo(VersionNumber o) {
        int n = Math.max(parts.length, o.parts.length);
        for (int i = 0; i < n; i++) {
            String a = i < parts.length ? parts[i] : "0";
            String b = i < o.parts.length ? o.parts[i] : "0";
            int c;
            try {
                c = CompareUtil.compareTo(Long.parseLong(a), Long.parseLong(b));
            } catch (NumberFormatException e) {
                c = a.compareTo(b);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(p);
        }
        return sb.toString();
    }
}
