/*
 * Converts between epoch milliseconds and ISO 8601 text. Parsing matches one regular expression,
 * builds a strict UTC calendar from its groups, then shifts the result by any numeric zone offset.
 * Formatting builds a new UTC SimpleDateFormat on every call.
 */
package com.evbevex.fisheye.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 dates: written in UTC, read in the extended ("2008-01-31T12:00:00.5Z") and basic
 * ("20080131T12:00:00", as XML-RPC uses) forms, with or without time, fraction and zone. A time
 * without zone is UTC.
 */
public class ISO8601DateHelper {

    public static class InvalidDateException extends Exception {
        public InvalidDateException(String msg) {
            super(msg);
        }
    }

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Groups are 1-3 the date, 4-5 hour and minute, 6 seconds, 7 fraction digits and 8 the zone;
     * optional dashes and colons admit both forms.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    public static Date parse(String text) throws InvalidDateException {
        // Null becomes the empty string, which fails the match and so raises InvalidDateException.
        Matcher m = ISO.matcher(text == null ? "" : text.trim());
        if (!m.matches()) {
            throw new InvalidDateException("not an ISO 8601 date: " + text);
        }
        Calendar c = new GregorianCalendar(UTC);
        c.setLenient(false);
        // Clearing first leaves every field not set below at zero rather than at the current time.
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            c.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            // Pads or cuts the fraction to three digits: "5" becomes 500 ms and "123456" becomes
            // 123.
            String frac = (m.group(7) + "00").substring(0, 3);
            c.set(Calendar.MILLISECOND, Integer.parseInt(frac));
        }
        long time;
        try {
            // With leniency off, out-of-range fields such as month 13 or February 30 make this
            // throw.
            time = c.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            throw new InvalidDateException("invalid date: " + text);
        }
        String zone = m.group(8);
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
            // Moves the local time back to UTC: "+02:00" gives the digits "0200", or 120 minutes,
            // so 7,200,000 ms are subtracted, while "-05" adds 300 minutes.
            time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(time);
    }

    public static String toIsoDate(long time) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", time);
    }

    public static String toXmlRpcDate(long time) {
        return format("yyyyMMdd'T'HH:mm:ss", time);
    }

    private static String format(String pattern, long time) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(UTC);
        return f.format(new Date(time));
    }
}
