/*
 * Converts between instants and bucket numbers for each unit using a given time zone. dateToBucket
 * maps a time to its bucket; bucketToStartDate and bucketToEndDate give the bucket's first and
 * last millisecond.
 */
package com.evbevex.fisheye.bucket;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The units the line-count data is bucketed by. A bucket is the number of whole units since the
 * start of 1970 in the given time zone (weeks start on Monday).
 */
public enum PeriodUnit {
    DAY, WEEK, MONTH, QUARTER, YEAR;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Calendar epoch(TimeZone tz) {
        Calendar c = new GregorianCalendar(tz);
        c.clear();
        c.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        return c;
    }

    private static int dayBucket(long time, TimeZone tz) {
        // The zone's offset turns the instant into local time; floorDiv then gives -1, not 0, for
        // -1 ms in UTC.
        return (int) Math.floorDiv(time + tz.getOffset(time), DAY_MS);
    }

    public int dateToBucket(long time, TimeZone tz) {
        switch (this) {
            case DAY:
                return dayBucket(time, tz);
            case WEEK:
                // 1 January 1970 was a Thursday, so the +3 shift starts weeks on Monday: days 0 to
                // 3 give week 0, and day 4 (5 January) gives floorDiv(7, 7) = 1.
                return Math.floorDiv(dayBucket(time, tz) + 3, 7);
            default:
                Calendar c = new GregorianCalendar(tz);
                c.setTimeInMillis(time);
                // Months since January 1970: May 1971 is 12 + 4 = 16, which is quarter 5 and year
                // 1.
                int months = (c.get(Calendar.YEAR) - 1970) * 12 + c.get(Calendar.MONTH);
                return this == MONTH ? months : this == QUARTER ? Math.floorDiv(months, 3) : Math.floorDiv(months, 12);
        }
    }

    public long bucketToStartDate(int bucket, TimeZone tz) {
        Calendar c = epoch(tz);
        switch (this) {
            case DAY:
                c.add(Calendar.DAY_OF_YEAR, bucket);
                break;
            case WEEK:
                // Undoes the +3 shift: week 1 starts on day 7 - 3 = 4.
                c.add(Calendar.DAY_OF_YEAR, bucket * 7 - 3);
                break;
            default:
                // Month, quarter and year buckets must be zero or more.
                if (bucket < 0) {
                    throw new ArrayIndexOutOfBoundsException(bucket);
                }
                c.add(Calendar.MONTH, bucket * (this == MONTH ? 1 : this == QUARTER ? 3 : 12));
        }
        return c.getTimeInMillis();
    }

    /**
     * The last millisecond of the bucket.
     */
    public long bucketToEndDate(int bucket, TimeZone tz) {
        return bucketToStartDate(bucket + 1, tz) - 1;
    }
}
