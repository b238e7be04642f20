package com.evbevex.fisheye.cvsrep.cache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Names a CVS change set by branch, author and date (whole seconds, UTC), with a counter that
 * tells apart change sets that share all three: "MAIN:ann:20060102150405", then
 * "MAIN:ann:20060102150405_1" and so on. RCS symbols hold no ':', so the branch ends at the first
 * one.
 */
public class CvsCSID implements Comparable<CvsCSID> {
    private final String branch;
    private final String author;
    private final long date;
    private final int count;

    public CvsCSID(String branch, String author, long date, int count) {
        this.branch = branch;
        this.author = author == null ? "" : author;
        this.date = date / 1000 * 1000;
        this.count = count;
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /**
     * @return null when s is not a change set id
     */
    public static CvsCSID parse(String s) {
        if (s == null) return null;
        int first = s.indexOf(':');
        int last = s.lastIndexOf(':');
        if (first <= 0 || last == first) return null;
        String when = s.substring(last + 1);
        int count = 0;
        int us = when.indexOf('_');
        try {
            if (us >= 0) {
                count = Integer.parseInt(when.substring(us + 1));
                when = when.substring(0, us);
            }
            if (when.length() != 14 || count < 0) return null;
            long date = format().parse(when).getTime();
            return new CvsCSID(s.substring(0, first), s.substring(first + 1, last), date, count);
        } catch (NumberFormatException e) {
            return null;
        } catch (ParseException e) {
            return null;
        }
    }

    public String getBranch() {
        return branch;
    }

    public String getAuthor() {
        return author;
    }

    public long getDate() {
        return date;
    }

    public int getCount() {
        return count;
    }

    /**
     * By date, then branch, author and counter.
     */
    public int compareTo(CvsCSID o) {
        if (date != o.date) return date < o.date ? -1 : 1;
        int c = branch.compareTo(o.branch);
        if (c == 0) c = author.compareTo(o.author);
        if (c == 0) c = count - o.count;
        return c;
    }

    public boolean equals(Object o) {
        return o instanceof CvsCSID && compareTo((CvsCSID) o) == 0;
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return branch + ":" + author + ":" + format().format(new Date(date)) + (count > 0 ? "_" + count : "");
    }
}
