/*
 * Date and time helpers that work in GMT or a given time zone. They turn a span between two
 * instants into readable text, such as "3 hours" or "2 years 2 months". They convert between epoch
 * milliseconds and year-to-second components, and parse user-entered dates with the query lexer.
 * They also find the start and end of a day and format dates as GMT text.
 */
package com.evbevex.fisheye.util;

import antlr.Token;
import antlr.TokenStreamException;

import com.evbevex.fisheye.search.query.QueryLangLexer;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelper {

    public static final TimeZone GMT = TimeZone.getTimeZone("GMT+0");
    /**
     * Filled once in the static block with every available zone ID in sorted order, which the
     * LinkedHashSet keeps.
     */
    public static LinkedHashSet AVAILABLE_TIMEZONE_IDS = new LinkedHashSet();

    /**
     * SimpleDateFormat keeps mutable state, so toGmtString locks on this shared instance around
     * each format call.
     */
    private static final SimpleDateFormat standardGmtDateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

    static {
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        AVAILABLE_TIMEZONE_IDS.addAll(Arrays.asList(ids));

        standardGmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The order of the two arguments does not matter, because they are swapped when now is
     * earlier. Each unit is used while the count stays below its limit. For example, 10,800,000 ms
     * is 10,800 s, which is 180 minutes; 180 is not under 120, so the result is "3 hours".
     */
    public static String age(long birth, long now) {
        if (now < birth) {
            long tmp = now;
            now = birth;
            birth = tmp;
        }
        long dSecs = (now - birth) / 1000;
        
        if (dSecs < 120) {
            return durationToString(dSecs, "second"); // NOI18N
        }
        long dMins = dSecs / 60;
        if (dMins < 120) {
            return durationToString(dMins, "minute"); // NOI18N
        }
        long dHours = dMins / 60;
        if (dHours < 72) {
            return durationToString(dHours, "hour"); // NOI18N
        }
        long dDays = dHours / 24;
        if (dDays < 60) {
            return durationToString(dDays, "day"); // NOI18N
        }
        // From 60 days up, days become years by dividing by 365.2421990, and months are years
        // times 12. For 100 days that is 0.2738 years and 3.2855 months, so dMonths is 3.
        double dYearsVal = (double) dDays / 365.2421990;
        double dMonthsVal = dYearsVal * 12d;
        long dMonths = (long) dMonthsVal;
        if (dMonths < 6) {
            // The fraction of a month becomes days at 30.43684990 days per month. For 100 days,
            // 0.2855 × 30.4368 ≈ 8.69, which truncates to 8, giving "3 months 8 days". A zero
            // remainder falls through to plain months.
            long dDaysRemainder = (long) ((dMonthsVal - (double)dMonths) * 30.43684990);
            if (dDaysRemainder != 0) {
                return durationToString(dMonths, "month") + " " + durationToString(dDaysRemainder, "day"); // NOI18N
            }
        }
        if (dMonths < 24) {
            return durationToString(dMonths, "month"); // NOI18N
        }
        // For 800 days, years is 2.19 and months is 26.28, so dYears is 2 and dMonthsRemainder is
        // 26 % 12 = 2, giving "2 years 2 months".
        long dYears = (long) dYearsVal;
        long dMonthsRemainder = dMonths % 12;
        if (dMonthsRemainder == 0) {
            return durationToString(dYears, "year"); // NOI18N
        }
        return durationToString(dYears, "year") + " " + durationToString(dMonthsRemainder, "month"); // NOI18N
                    
    }

    private static String durationToString(long dur, String unit) {
        // Only exactly 1 is singular, so 0 gives "0 seconds".
        if (dur == 1) {
            return dur + " " + unit; // NOI18N
        }
        return dur + " " + unit + "s"; // NOI18N
    }

    public static int[] timeToComponents(long time) {
        GregorianCalendar date = new GregorianCalendar(GMT);
        date.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, hence the +1. The array holds year, month 1–12, day, hour,
        // minute and second, all in GMT.
        int[] components = {date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
                            date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), date.get(Calendar.SECOND)};
        return components;
    }

    public static long componentsToTime(int[] components) {
        // Expects at least six elements in the order timeToComponents produces.
        return componentsToTime(components[0], components[1], components[2], components[3], components[4], components[5]);
    }

    public static long componentsToTime(int year, int month, int day, int hour, int min, int sec) {
        return componentsToTime(year, month, day, hour, min, sec, GMT);
    }

    public static long componentsToTime(int year, int month, int day, int hour, int min, int sec, TimeZone tz) {
        GregorianCalendar date = new GregorianCalendar(tz);
        // A new calendar starts at the current instant, and set(y, m, d, h, m, s) does not touch
        // milliseconds, so they are cleared first.
        date.set(Calendar.MILLISECOND,0);
        // Converts the 1-based month back to Calendar's zero-based month.
        date.set(year, month-1, day, hour, min, sec);
        long ms = date.getTimeInMillis();
        return ((ms / 1000) * 1000);
    }

    /**
     * Returns null for null or empty text, a lexer error, or a first token that is not a date.
     * Only the first token is read, so text after it is not checked.
     */
    public static Long parseDate(String date, long now, TimeZone tz) {

        if (date == null || date.length() == 0) {
            return null;
        }
        QueryLangLexer lexer = new QueryLangLexer(new StringReader(date));
        // The lexer's now and timezone fields are set before tokenizing, so dates it resolves
        // relative to the current time or a zone use these values.
        lexer.now = now;
        lexer.timezone = tz;
        Token token;
        try {
            token = lexer.nextToken();
        } catch (TokenStreamException tse) {
            return null;
        }

        // only a date token is accepted
        if (token.getType() != QueryLangLexer.DATE) {
            return null;
        }
        QueryLangLexer.DateToken dt = (QueryLangLexer.DateToken) token;

        return dt.date;
    }

    public static GregorianCalendar timeAsCalendar(long date, TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        cal.setTimeInMillis(date);
        return cal;
    }

    public static Date getEndOfDay(Date day, TimeZone tz) {
        Calendar cal = new GregorianCalendar(tz);
        cal.setTime(day);
        // The maxima, 23:59:59.999, give the last millisecond of the day in tz.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static Date getStartOfDay(Date day, TimeZone tz) {
        Calendar cal = new GregorianCalendar(tz);
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        return cal.getTime();
    }

    public static String toGmtString(Date date) {
        synchronized (standardGmtDateFormat) {
            return standardGmtDateFormat.format(date);
        }
    }

    public static GregorianCalendar getStartOfTodayAsCalendar(TimeZone tz) {
        GregorianCalendar cal = new GregorianCalendar(tz);
        // Starts from the current instant, so the result is midnight today in tz.
        cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
        return cal;
    }
}
