package com.evbevex.fisheye.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class StringUtil {

    private static final int TEXT_SNIFF_BYTES = 8192;

    public static boolean nullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Null-safe comparison of the characters of two sequences.
     */
    public static boolean equal(CharSequence a, CharSequence b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            if (a.charAt(i) != b.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same value as String.hashCode for any CharSequence.
     */
    public static int stringHashCode(CharSequence s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    public static String join(List list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Iterator it = list.iterator(); it.hasNext();) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String replace(String s, String from, String to) {
        if (s == null || from.length() == 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) >= 0) {
            sb.append(s, start, i).append(to);
            start = i + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /**
     * Appends the number, zero-padded on the left to width digits.
     */
    public static void pad(StringBuffer b, int value, int width) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < width; i++) {
            b.append('0');
        }
        b.append(s);
    }

    /**
     * The highest line number in a line range string such as "12", "12-30" or "3,7-9"; -1 if it
     * holds none.
     */
    public static Integer parseLineNumber(String range) {
        int max = -1;
        int cur = -1;
        for (int i = 0; i <= range.length(); i++) {
            char c = i < range.length() ? range.charAt(i) : ' ';
            if (c >= '0' && c <= '9') {
                cur = (cur < 0 ? 0 : cur * 10) + (c - '0');
            } else if (cur >= 0) {
                max = Math.max(max, cur);
                cur = -1;
            }
        }
        return max;
    }

    /**
     * The first line of text, cut to maxLength characters.
     *
     * @param keepBlankLines when false, leading blank lines are skipped
     * @param trim trims white space around the line
     * @param ellipsis ends a cut line with "..." (within maxLength)
     */
    public static String firstLineOf(String text, int maxLength, boolean keepBlankLines, boolean trim, boolean ellipsis) {
        if (text == null) {
            return null;
        }
        String[] lines = text.split("\r\n|\r|\n", -1);
        String line = lines[0];
        if (!keepBlankLines) {
            for (String l : lines) {
                if (l.trim().length() > 0) {
                    line = l;
                    break;
                }
            }
        }
        if (trim) {
            line = line.trim();
        }
        if (line.length() > maxLength) {
            if (ellipsis && maxLength > 3) {
                line = line.substring(0, maxLength - 3) + "...";
            } else {
                line = line.substring(0, maxLength);
            }
        }
        return line;
    }

    /**
     * A text/* content type is text; otherwise the file is text when its first bytes hold no NUL.
     */
    public static boolean isText(String contentType, File file) throws IOException {
        if (contentType != null && contentType.toLowerCase().startsWith("text/")) {
            return true;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[TEXT_SNIFF_BYTES];
            int n = in.read(buf);
            for (int i = 0; i < n; i++) {
                if (buf[i] == 0) {
                    return false;
                }
            }
            return true;
        } finally {
            in.close();
        }
    }
}
