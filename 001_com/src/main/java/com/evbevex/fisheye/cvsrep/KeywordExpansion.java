package com.evbevex.fisheye.cvsrep;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An RCS keyword substitution mode (kv, kvl, k, v, o, b) and the expansion of $Keyword$ strings.
 */
public class KeywordExpansion {
    private static final Pattern KEYWORD = Pattern.compile(
            "\\$(Author|Date|Header|Id|Locker|Name|RCSfile|Revision|Source|State)(:[^$\\n]*)?\\$");

    private final String mode;

    private KeywordExpansion(String mode) {
        this.mode = mode;
    }

    /**
     * Accepts "kv", "-kkv" and the like; unknown text gives the default kv.
     */
    public static KeywordExpansion parse(String s) {
        String m = s.trim();
        if (m.startsWith("-k")) m = m.substring(2);
        if (!m.equals("kv") && !m.equals("kvl") && !m.equals("k") && !m.equals("v") && !m.equals("o") && !m.equals("b")) {
            m = "kv";
        }
        return new KeywordExpansion(m);
    }

    public boolean isBinary() {
        return mode.equals("b");
    }

    public String toString() {
        return mode;
    }

    /** The values the keywords of one revision expand to. */
    public static class KeywordExpansionInfo {
        private final String author;
        private final long date;
        private final String revision;
        private final String state;
        private final String tagname;

        public KeywordExpansionInfo(String author, long date, String revision, String state, String tagname) {
            this.author = author;
            this.date = date;
            this.revision = revision;
            this.state = state;
            this.tagname = tagname;
        }
    }

    /**
     * Expands the keywords of one line. rcsFile is the ,v file's name, source its full path.
     */
    public String expand(String line, KeywordExpansionInfo info, String rcsFile, String source) {
        if (mode.equals("o") || mode.equals("b") || line.indexOf('$') < 0) return line;
        Matcher m = KEYWORD.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = value(key, info, rcsFile, source);
            String rep;
            if (mode.equals("k")) {
                rep = "$" + key + "$";
            } else if (mode.equals("v")) {
                rep = value;
            } else {
                rep = "$" + key + ": " + value + " $";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String value(String key, KeywordExpansionInfo info, String rcsFile, String source) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = f.format(new Date(info.date));
        String id = info.revision + " " + date + " " + info.author + " " + info.state;
        if (key.equals("Author")) return info.author;
        if (key.equals("Date")) return date;
        if (key.equals("Header")) return source + " " + id;
        if (key.equals("Id")) return rcsFile + " " + id;
        if (key.equals("Locker")) return "";
        if (key.equals("Name")) return info.tagname == null ? "" : info.tagname;
        if (key.equals("RCSfile")) return rcsFile;
        if (key.equals("Revision")) return info.revision;
        if (key.equals("Source")) return source;
        return info.state;
    }
}
