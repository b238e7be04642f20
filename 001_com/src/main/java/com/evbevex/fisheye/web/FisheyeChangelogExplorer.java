/*
 * Builds a date-browsable, paged changelog for one path from a revision cache. The constructor
 * fixes the directory's overall date range, using the subtree's min/max dates or just the current
 * time when no directory info exists. The from/to/show changeset ids and the to-date are set
 * through setters and must be set before computeData, which fetches up to perPage changesets and
 * records this page's date span plus ids for the past/future paging links. The nested
 * year/month/day calendars are inner classes that read the explorer's selected date, time zone,
 * page range, path and wayback constraint to lay out a calendar and count revisions per period.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.infinitydb.query3.Query3;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.DirInfo;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.MinMaxLongRange;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FisheyeChangelogExplorer {
    /**
     * A calendar period running from mFirstDate up to but not including mLastDate, because every
     * subclass sets the end to the start plus one unit; getCalendar hands out the stored start
     * calendar itself, not a copy.
     */
    public class BaseCalendar {
        protected final GregorianCalendar mFirstDate;
        protected final GregorianCalendar mLastDate;

        public BaseCalendar(GregorianCalendar firstDate, GregorianCalendar lastDate) {
            mFirstDate = firstDate;
            mLastDate = lastDate;
        }

        public Date getDate() {
            return mFirstDate.getTime();
        }

        public GregorianCalendar getCalendar() {
            return mFirstDate;
        }

        public long getStartTime() {
            return mFirstDate.getTimeInMillis();
        }

        public long getEndTime() {
            return mLastDate.getTimeInMillis();
        }

        /**
         * Compares this period against the page's date range; before computeData finds any
         * changesets that range falls back to the whole directory range.
         */
        public boolean isOnThisPage() {
            long d1 = mFirstDate.getTimeInMillis();
            long d2 = mLastDate.getTimeInMillis();
            long start = getThisPageStartDateValue().getTime();
            long end = getThisPageEndDateValue().getTime();
            return FisheyeChangelogExplorer.rangesOverlap(start, end, d1, d2);
        }

        /**
         * Counts revisions under the explorer's path within this period, passing the wayback
         * constraint only when a wayback spec was supplied.
         */
        public int getContainedRevisionCount() throws DbException {
            long d1 = mFirstDate.getTimeInMillis();
            long d2 = mLastDate.getTimeInMillis();
            Query3 c = null;
            if (mWB != null) {
                c = mWB.getConstraintQuery3(false);
            }
            return mCrep.countRevisions(mLPath, d1, d2, c);
        }
    }

    public class YearCalendar extends BaseCalendar {
        public YearCalendar(GregorianCalendar firstDate) {
            // The end is built from a clone, so the start calendar is not moved.
            super(firstDate, incrementAsNew(firstDate, GregorianCalendar.YEAR, 1));
        }

        public int getYear() {
            return mFirstDate.get(GregorianCalendar.YEAR);
        }

        /**
         * Clones the start and sets MONTH to 0..11; when the start is already truncated to 1
         * January (as getYears and getSelectedYear do), each entry begins on the first of its
         * month.
         */
        public List<MonthCalendar> getMonths() {
            List<MonthCalendar> months = new ArrayList<MonthCalendar>(12);
            for (int i = 0; i <= 11; i++) {
                GregorianCalendar start = (GregorianCalendar) mFirstDate.clone();
                start.set(GregorianCalendar.MONTH, i);
                MonthCalendar month = new MonthCalendar(start);
                months.add(month);
            }
            return months;
        }

        /**
         * Uses the explorer's selected date rather than this year's own start, so every
         * YearCalendar returns the same month.
         */
        public MonthCalendar getSelectedMonth() {
            GregorianCalendar cal = DateHelper.timeAsCalendar(mSelectedDate, mTimeZone);
            truncateToStartOfMonth(cal);
            return new MonthCalendar(cal);
        }
    }

    public class MonthCalendar extends BaseCalendar {
        public MonthCalendar(GregorianCalendar firstDate) {
            super(firstDate, incrementAsNew(firstDate, GregorianCalendar.MONTH, 1));
        }

        /**
         * Lays the month out as rows of seven slots ordered Sunday to Saturday, with null in slots
         * outside the month. A 31-day month starting on a Saturday fills only slot 6 of the first
         * row, then four full weeks and a two-day row, giving six rows, hence the initial
         * capacity.
         */
        public List<List<DayCalendar>> getWeeksOfMonthMatrix() {
            final IntList DAY_ORDER;
            {
                DAY_ORDER = new IntArrayList();
                DAY_ORDER.add(GregorianCalendar.SUNDAY);
                DAY_ORDER.add(GregorianCalendar.MONDAY);
                DAY_ORDER.add(GregorianCalendar.TUESDAY);
                DAY_ORDER.add(GregorianCalendar.WEDNESDAY);
                DAY_ORDER.add(GregorianCalendar.THURSDAY);
                DAY_ORDER.add(GregorianCalendar.FRIDAY);
                DAY_ORDER.add(GregorianCalendar.SATURDAY);
            }
            final int DAYS_IN_WEEK = DAY_ORDER.size();
            final int LAST_DAY_OF_WEEK = DAY_ORDER.getInt(DAYS_IN_WEEK - 1);

            List<DayCalendar> days = getDaysOfMonth();

            List<List<DayCalendar>> matrix = new ArrayList<List<DayCalendar>>(6);
            List<DayCalendar> currentWeek = null;
            for (DayCalendar day : days) {
                if (currentWeek == null) {
                    currentWeek = new ArrayList<DayCalendar>(DAYS_IN_WEEK);
                    for (int j = 0; j < DAYS_IN_WEEK; j++) {
                        currentWeek.add(null);
                    }
                }

                int dayOfWeek = day.getCalendar().get(GregorianCalendar.DAY_OF_WEEK);
                // Maps the calendar's DAY_OF_WEEK constant to its column in the Sunday-first
                // order.
                int idx = DAY_ORDER.indexOf(dayOfWeek);
                currentWeek.set(idx, day);

                if (dayOfWeek == LAST_DAY_OF_WEEK) {
                    // week is over -- add to the matrix
                    matrix.add(currentWeek);
                    currentWeek = null; // start a new week to be filled.
                }
            }
            // Keeps the final partial week when the month does not end on a Saturday.
            if (currentWeek != null) {
                matrix.add(currentWeek);
            }
            return matrix;
        }

        /**
         * Steps one day at a time from the month start while still before the month end, cloning
         * each step because cal itself keeps being advanced.
         */
        public List<DayCalendar> getDaysOfMonth() {
            List<DayCalendar> days = new ArrayList<DayCalendar>(31);
            GregorianCalendar cal = (GregorianCalendar) mFirstDate.clone();

            long endDate = mLastDate.getTimeInMillis();

            while (cal.getTimeInMillis() < endDate) {
                GregorianCalendar start = (GregorianCalendar) cal.clone();
                DayCalendar day = new DayCalendar(start);
                days.add(day);

                cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
            }
            return days;
        }
    }

    public class DayCalendar extends BaseCalendar {
        public DayCalendar(GregorianCalendar firstDate) {
            super(firstDate, incrementAsNew(firstDate, GregorianCalendar.DAY_OF_MONTH, 1));
        }
    }

    /**
     * The date span of the path's subtree, or a single point at construction time when the cache
     * has no directory info.
     */
    private final MinMaxLongRange mDirDateRange;
    /**
     * Left unset until computeData finds changesets; it then spans the youngest and oldest dates
     * on the page.
     */
    private final MinMaxLongRange mPageDateRange = new MinMaxLongRange();
    private final RevisionCache mCrep;
    private final WaybackSpec mWB;
    private final Path mLPath;

    private List<ChangeSet> changeSets;
    /**
     * Set to now at the start of computeData and replaced by the youngest changeset's date when
     * the page is not empty.
     */
    private long mSelectedDate;

    /**
     * Paging inputs; setupParams uses only the first non-null of from, to and show, in that order.
     */
    private String mFromChangeSetId = null;
    private boolean fromChangeSetIdInc = false;
    private String mToChangeSetId = null;
    private boolean toChangeSetIdInc = false;
    private String mShowChangeSetId = null;

    /**
     * When set, caps the query's maximum date after all other bounds are applied.
     */
    private Long mToDate = null;

    private String jumpToId = null;

    /**
     * Changeset ids for the paging links, with flags telling whether the link includes that
     * changeset itself.
     */
    private String nextInPast;
    private boolean nextInPastIsInc = false;
    private String nextInFuture;
    private boolean nextInFutureIsInc = false;
    private final TimeZone mTimeZone;

    public FisheyeChangelogExplorer(Path lpath, RevisionCache crep, WaybackSpec wb) throws DbException {
        mCrep = crep;
        mLPath = lpath;
        mWB = wb;

        final com.evbevex.fisheye.config.RootConfig cfg = AppConfig.getsConfig();
        mTimeZone = cfg.getTimezone();

        DirInfo dirInfo = mCrep.findDirInfo(lpath);
        // With no directory info, start and end are the same instant, now.
        if (dirInfo == null) {
            mDirDateRange = new MinMaxLongRange();
            mDirDateRange.add(System.currentTimeMillis());
        } else {
            mDirDateRange = dirInfo.getSubTreeDateRange();
        }
    }

    public Date getStartDateValue() {
        return new Date(getStartDate());
    }

    public long getStartDate() {
        return mDirDateRange.getMin();
    }

    public Date getEndDateValue() {
        return new Date(getEndDate());
    }

    public long getEndDate() {
        return mDirDateRange.getMax();
    }

    public Date getThisPageStartDateValue() {
        return new Date(getThisPageStartDate());
    }

    /**
     * Falls back to the directory start so calendar overlap checks still work before any page data
     * exists.
     */
    public long getThisPageStartDate() {
        if (mPageDateRange.isSet()) {
            return mPageDateRange.getMin();
        } else {
            return getStartDate();
        }
    }

    public Date getThisPageEndDateValue() {
        return new Date(getThisPageEndDate());
    }

    public long getThisPageEndDate() {
        if (mPageDateRange.isSet()) {
            return mPageDateRange.getMax();
        } else {
            return getEndDate();
        }
    }

    /**
     * Yields one YearCalendar for each year from the year containing the start date while that
     * year's start is before the end date. A range from mid-2019 to March 2021 gives 2019, 2020
     * and 2021; an end date falling exactly on a year start does not add that year.
     */
    public List<YearCalendar> getYears() {
        GregorianCalendar cal = DateHelper.timeAsCalendar(getStartDate(), mTimeZone);
        truncateToStartOfYear(cal);

        List<YearCalendar> years = new ArrayList<YearCalendar>();

        while (cal.getTimeInMillis() < getEndDate()) {
            GregorianCalendar start = (GregorianCalendar) cal.clone();
            YearCalendar year = new YearCalendar(start);
            years.add(year);

            cal.add(GregorianCalendar.YEAR, 1);
        }

        return years;
    }

    public List<ChangeSet> getChangesets() {
        return changeSets;
    }

    public YearCalendar getSelectedYear() {
        GregorianCalendar cal = DateHelper.timeAsCalendar(mSelectedDate, mTimeZone);
        truncateToStartOfYear(cal);
        return new YearCalendar(cal);
    }

    /**
     * computeData treats index 0 as youngest, so the last element is the oldest.
     */
    public ChangeSet getOldestChangeSet() {
        if (changeSets.isEmpty()) {
            return null;
        }
        return changeSets.get(changeSets.size() - 1);
    }

    public ChangeSet getYoungestChangeSet() {
        if (changeSets.isEmpty()) {
            return null;
        }
        return changeSets.get(0);
    }

    public String getNextInPast() {
        return nextInPast;
    }

    public String getNextInFuture() {
        return nextInFuture;
    }

    public boolean isNextInFutureIsInc() {
        return nextInFutureIsInc;
    }

    public boolean isNextInPastIsInc() {
        return nextInPastIsInc;
    }

    /**
     * Queries the cache between the directory's start and end dates, lets setupParams narrow them
     * by changeset id or to-date, and stores the result.
     */
    public void computeData(int perPage) throws DbException {
        mSelectedDate = System.currentTimeMillis();

        RecentChangesParams params = new RecentChangesParams();
        params.setPath(mLPath);
        params.setMaxReturn(perPage);

        params.setMinDate(getStartDate());
        params.setMaxDate(getEndDate());

        if (mWB != null) {
            params.setConstraint(mWB.getConstraintQuery3(false));
        }

        setupParams(params);

        changeSets = mCrep.findRecentChangeSets(params);
        // On an empty page both links echo the requested boundary ids as inclusive, so following
        // them retries from that same changeset.
        if (changeSets.isEmpty()) {
            nextInFuture = mToChangeSetId;
            nextInFutureIsInc = true;
            nextInPast = mFromChangeSetId;
            nextInPastIsInc = true;
        } else {
            ChangeSet csYoungest = changeSets.get(0);
            mSelectedDate = csYoungest.getDate();
            mPageDateRange.add(csYoungest.getDate());

            ChangeSet csOldest = changeSets.get(changeSets.size() - 1);
            mPageDateRange.add(csOldest.getDate());

            // A future link is offered only when the directory has changes later than this page's
            // newest; its flag stays false, so the next page excludes this boundary changeset. The
            // past link mirrors this.
            if (getEndDate() > getThisPageEndDate()) {
                nextInFuture = csYoungest.getId();
            }
            if (getStartDate() < getThisPageStartDate()) {
                nextInPast = csOldest.getId();
            }
        }
    }

    /**
     * A from id searches upward (direction 1) from that changeset's date to the directory end; a
     * to id searches downward (direction 0) from that changeset to the directory start. A show id
     * works like a to id but is always inclusive, so the shown changeset is on the page. An id the
     * cache cannot find leaves the dates computeData set.
     */
    private void setupParams(RecentChangesParams params) throws DbException {
        if (mFromChangeSetId != null) {
            ChangeSet fromChangeSet = mCrep.getChangeSet(mFromChangeSetId);
            if (fromChangeSet != null) {
                params.setMinDate(fromChangeSet.getDate());
                params.setMaxDate(getEndDate());
                params.setSearchDirection(1);
                params.setMinChangeset(fromChangeSet, fromChangeSetIdInc);
            }
        } else if (mToChangeSetId != null) {
            ChangeSet toChangeSet = mCrep.getChangeSet(mToChangeSetId);
            if (toChangeSet != null) {
                params.setMinDate(getStartDate());
                params.setMaxDate(toChangeSet.getDate());
                params.setSearchDirection(0);
                params.setMaxChangeset(toChangeSet, toChangeSetIdInc);
            }
        } else if (mShowChangeSetId != null) {
            ChangeSet showChangeSet = mCrep.getChangeSet(mShowChangeSetId);
            if (showChangeSet != null) {
                params.setMinDate(getStartDate());
                params.setMaxDate(showChangeSet.getDate());
                params.setSearchDirection(0);
                params.setMaxChangeset(showChangeSet, true);
            }
        }

        // Applied last, so it overrides the maximum date chosen by any branch above.
        if (mToDate != null) {
            params.setMaxDate(mToDate);
        }
    }

    /**
     * Moves the calendar in place to midnight on 1 January in the calendar's own time zone.
     */
    private static void truncateToStartOfYear(GregorianCalendar cal) {
        cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
        cal.set(GregorianCalendar.DATE, 1);
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
    }

    private static void truncateToStartOfMonth(GregorianCalendar cal) {
        cal.set(GregorianCalendar.DATE, 1);
        cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
        cal.set(GregorianCalendar.MINUTE, 0);
        cal.set(GregorianCalendar.SECOND, 0);
        cal.set(GregorianCalendar.MILLISECOND, 0);
    }

    /**
     * Works on a clone because callers pass a period's stored start calendar.
     */
    private static GregorianCalendar incrementAsNew(GregorianCalendar date, int field, int amount) {
        GregorianCalendar cal = (GregorianCalendar) date.clone();
        cal.add(field, amount);
        return cal;
    }

    /**
     * True when either end of [d1,d2] lies in [start,end) or either page bound lies within
     * [d1,d2]. With page 100..200, period 200..300 overlaps through the last test (200 <= 200 <=
     * 300), so periods that only touch count as overlapping.
     */
    private static boolean rangesOverlap(long start, long end, long d1, long d2) {
        return (start <= d1 && d1 < end) || (start <= d2 && d2 < end) || (d1 <= start && start <= d2) || (d1 <= end && end <= d2);
    }

    public void setFromChangeSetId(String fromChangeSetId) {
        mFromChangeSetId = fromChangeSetId;
    }

    public void setFromChangeSetIdInc(boolean fromChangeSetIdInc) {
        this.fromChangeSetIdInc = fromChangeSetIdInc;
    }

    public void setToChangeSetId(String toChangeSetId) {
        mToChangeSetId = toChangeSetId;
    }

    public void setToChangeSetIdInc(boolean toChangeSetIdInc) {
        this.toChangeSetIdInc = toChangeSetIdInc;
    }

    public void setShowChangeSetId(String showChangeSetId) {
        mShowChangeSetId = showChangeSetId;
    }

    public String getJumpToId() {
        return jumpToId;
    }

    public void setJumpToId(String jumpToId) {
        this.jumpToId = jumpToId;
    }

    public void setToDate(long toDate) {
        mToDate = toDate;
    }

    /**
     * Returns the changeset's revision infos, optionally limited to paths under relTo; an empty
     * list for a null changeset.
     */
    public static List<FileRevision> pertinantRevInfosInChangeset(ChangeSet cs, int max, Path relTo, boolean caseSensitive) throws DbException {
        if (cs == null) {
            return Collections.EMPTY_LIST;
        }

        // Cuts only when more than two would be dropped: with max 10, a 12-revision changeset
        // keeps all 12, a 13-revision one stops at 10. A negative max never cuts. The test uses
        // the total count, before relTo filtering.
        final boolean shouldTruncate = max >= 0 && (cs.getRevisionInfosCount() - max) > 2; // if we're going to be removing just 2 files, don't.

        List<FileRevision> result = new ArrayList<FileRevision>();
        Iterator<RevInfoKey> keys = cs.getRevisionInfoKeys();
        int i = 0;
        while (keys.hasNext() && (!shouldTruncate || result.size() < max)) {
            RevInfoKey key = keys.next();
            if (relTo == null || key.getPath().hasPrefix(relTo, caseSensitive)) {
                // i advances for every key, including skipped ones, so it stays aligned with the
                // key order when fetching by index.
                FileRevision info = cs.getRevisionInfo(i);
                result.add(info);
            }
            i++;
        }

        return result;
    }
}
