package com.evbevex.fisheye.cvsrep.cache;

/**
 * A changeset id whose time is cut short, "branch:author:yyyyMMdd" for example; it matches every
 * changeset id of that branch and author whose time starts with those digits.
 */
public class PartialCvsCSID {
    private final String prefix;

    private PartialCvsCSID(String prefix) {
        this.prefix = prefix;
    }

    /** Null unless the text is branch:author: and 1 to 14 digits. */
    public static PartialCvsCSID parse(String s) {
        if (s == null) return null;
        int first = s.indexOf(':');
        int last = s.lastIndexOf(':');
        if (first <= 0 || last == first) return null;
        String when = s.substring(last + 1);
        if (when.length() == 0 || when.length() > 14) return null;
        for (int i = 0; i < when.length(); i++) {
            if (!Character.isDigit(when.charAt(i))) return null;
        }
        return new PartialCvsCSID(s);
    }

    public boolean matches(String csid) {
        return csid.startsWith(prefix);
    }

    public String toString() {
        return prefix;
    }
}
