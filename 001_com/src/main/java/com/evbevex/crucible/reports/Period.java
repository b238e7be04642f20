package com.evbevex.crucible.reports;

import java.util.Calendar;
import java.util.Date;

/**
 * A span of time for reports and searches; a null end is open.
 */
public class Period {
    public static final int HOURS = Calendar.HOUR_OF_DAY;
    public static final int DAYS = Calendar.DAY_OF_MONTH;
    public static final int WEEKS = Calendar.WEEK_OF_YEAR;
    public static final int MONTHS = Calendar.MONTH;

    private Date from;
    private Date to;

    public Period() {
    }

    public Period(Date from, Date to) {
        this.from = from;
        this.to = to;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    /**
     * Makes this the period from count units before now until now.
     */
    public void tMinus(int count, int unit) {
        Calendar c = Calendar.getInstance();
        to = c.getTime();
        c.add(unit, -count);
        from = c.getTime();
    }
}
