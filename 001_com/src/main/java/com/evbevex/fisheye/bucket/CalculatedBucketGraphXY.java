package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.IntPair;
import com.evbevex.fisheye.util.Pair;

import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.time.TimePeriodValues;
import org.jfree.data.time.TimePeriodValuesCollection;
import org.jfree.data.xy.CategoryTableXYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class CalculatedBucketGraphXY extends CalculatedBucketGraph {

    /**
     * These are pixels reserved for the border and pixels per bar. choosePeriod divides by them to
     * get how many buckets fit.
     */
    private static final int GRAPH_BORDER_WIDTH = 30;
    private static final int MAX_BAR_WIDTH_MINICHART = 3;
    private static final int MAX_BAR_WIDTH_CHARTPAGE = 5;

    /**
     * dataset for a line chart. (line count)
     */
    private final XYSeriesCollection collectionLinecount = new XYSeriesCollection();
    /**
     * dataset array for bar chart. (revision count)
     */
    private final TimePeriodValuesCollection collectionRevcount = new TimePeriodValuesCollection();

    /**
     * Date range calculated out of the params and available data.  This will most likely not exactly match the start and end date
     * requested. The graph will display the range between these two dates.
     */
    private final Date dateStart;
    private final Date dateEnd;
    private final boolean showLegend;

    /** empty graph data */
    public CalculatedBucketGraphXY() {
        this.showLegend = false;
        this.dateStart = new Date(0);
        this.dateEnd = new Date();
    }

    /**
     * @param timeZone
     * @param bucketsAll
     * @param isTrunkLike
     * @param periodSlurp
     * @param width in pixel
     * @param paramStartDate the requested start of the graph period; the graph range is adjusted to the available data.
     * @param paramEndDate   the requested end of the graph period; the graph range is adjusted to the available data.
     * @param repname
     * @param isMiniChart
     * @param isBreakdownNone
     * @param maxItemsInChart
     * @param renameRules rules for renaming branches/tags from the display name
     * @param changeView 
     * @throws DbException if there's a DB error
     */
    public CalculatedBucketGraphXY(TimeZone timeZone, BucketDataCollection bucketsAll, boolean isTrunkLike, PeriodUnit periodSlurp,
                                   int width, Date paramStartDate, Date paramEndDate, String repname, boolean isMiniChart, boolean isBreakdownNone, int maxItemsInChart, RenamingRules renameRules, boolean changeView)
        throws DbException {
        // The legend shows only on full-size charts that have a breakdown.
        showLegend = !isMiniChart && !isBreakdownNone;

        Date dateStartChange;
        if (paramStartDate != null) {
            // This is a copy of the requested start, or the epoch when none was given.
            dateStartChange = new Date(paramStartDate.getTime());
        } else {
            dateStartChange = new Date(0);
        }
        Pair<Date, Date> dates = null;
        try {
            dates = calculateDates(paramStartDate, paramEndDate, bucketsAll.getFirstBucket(), bucketsAll.getLastBucket(), periodSlurp, timeZone, changeView);
        } catch (BucketGraph.InvalidBucketException e) {
            Logs.APP_LOG.info("problem calculating dates", e);
        }
        PeriodUnit periodGraph;
        // If calculateDates throws, the graph covers the epoch to now at yearly granularity.
        if (dates == null) {
            dateStart = new Date(0);
            dateEnd = new Date();
            periodGraph = PeriodUnit.YEAR;
        } else {
            dateStart = dates.getFirst();
            dateEnd = dates.getSecond();

            periodGraph = choosePeriod(width, dateStart, dateEnd, isMiniChart);
        }

        constructXYSeries(bucketsAll, isTrunkLike, periodSlurp, periodGraph, repname, maxItemsInChart, timeZone, renameRules, changeView, dateStartChange);
    }

    /**
     * @param timeZone
     * @param bucketsAll
     * @param isTrunkLike
     * @param periodSlurp
     * @param periodGraph
     * @param repname
     * @param maxElements
     * @throws com.evbevex.fisheye.rep.DbException if there's a DB error
     */
    public CalculatedBucketGraphXY(TimeZone timeZone, BucketDataCollection bucketsAll, boolean isTrunkLike, PeriodUnit periodSlurp, PeriodUnit periodGraph,
                                   String repname, int maxElements, RenamingRules renameRules)  throws DbException {
        // This constructor skips date calculation: the range is always the epoch to now, with no
        // legend and no change view.
        this.showLegend = false;
        this.dateStart = new Date(0);
        this.dateEnd = new Date();
        constructXYSeries(bucketsAll, isTrunkLike, periodSlurp, periodGraph, repname, maxElements, timeZone, renameRules, false, null);
    }

    // line chart data, keyed by the formatted label
    XYSeries getSeriesLinecount(String key) {
        // Line series are looked up by formatted label, but getSeriesRevcount compares keys
        // exactly. The caller at 303 formats keys first, so both collections share names.
        key = formatLabel(key);
        for (int i = 0; i < this.collectionLinecount.getSeriesCount(); i++) {
            if (this.collectionLinecount.getSeriesKey(i).equals(key)) {
                return collectionLinecount.getSeries(i);
            }
        }
        // The series auto-sorts by x and rejects duplicate x values. JFreeChart throws if the same
        // period end is added twice under one key.
        XYSeries s = new XYSeries(key, true, false);
        this.collectionLinecount.addSeries(s);
	    return s;
    }

    /**
     * used for bar chart data 
     * 
     * @param key
     * @return
     */
    TimePeriodValues getSeriesRevcount(String key) {
        // This is a linear search by key. A missing key creates and registers a new series.
        for (int i = 0; i < this.collectionRevcount.getSeriesCount(); i++) {
            if (this.collectionRevcount.getSeriesKey(i).equals(key)) {
                return this.collectionRevcount.getSeries(i);
            }
        }
        TimePeriodValues s = new TimePeriodValues(key);
        this.collectionRevcount.addSeries(s);
        return s;
    }

    public XYSeriesCollection getLinecountCollection() {
        return this.collectionLinecount;
    }

    public TimePeriodValuesCollection getRevisioncountCollection() {
        return this.collectionRevcount;
    }

    private void addDatapoint(String key, int linecountTotal, int revcountTotal, Period period, String lcDescription) {
        // Points in negative buckets are dropped from both series and only logged at debug level.
        if (period.getBucket() >= 0) {
            getSeriesLinecount(key).add(period.getEndTime(), linecountTotal);
            getSeriesRevcount(key).add(period.getTimePeriod(), revcountTotal);

            addLinecountTooltip(period, linecountTotal, lcDescription, key);
            addRevcountTooltip(period, revcountTotal, key);
        } else {
            Logs.APP_LOG.debug(
                "trying to add data to a negative bucket: " + key + " " + linecountTotal + " " + revcountTotal + " " + period + " " +
                lcDescription);
        }
    }

    public XYSeries getSeriesLinecount() {
        if (this.collectionLinecount.getSeriesCount() == 0) {
            // With no series, a fresh empty series is returned. It is not added to the collection.
            return new XYSeries("", true, false);
        } else {
            return this.collectionLinecount.getSeries(0);
        }
    }

    public CategoryTableXYDataset getRevcountForStack() {
        CategoryTableXYDataset data = new CategoryTableXYDataset();

        for (int i = 0; i < this.collectionRevcount.getSeriesCount(); i++) {
            TimePeriodValues series = this.collectionRevcount.getSeries(i);

            for (int j = 0; j < series.getItemCount(); j++) {
                // the stacked bar dataset requires X values, so the middle of each time period is used;
                // this just keeps the bars in the same order/index
                double x = (series.getTimePeriod(j).getStart().getTime() +
                            series.getTimePeriod(j).getEnd().getTime()) / 2;
                double y = series.getValue(j).doubleValue();
                data.add(x, y, series.getKey().toString());
            }
        }

        return data;
    }        


    public Date getStartDate() {
        return dateStart;
    }

    public Date getEndDate() {
        return dateEnd;
    }

    /**
     * Graph data counts as empty when there are no series, or when the only series has no points.
     */
    public boolean noGraphData() {
        return this.collectionLinecount.getSeriesCount() == 0 ||
               (this.collectionLinecount.getSeriesCount() == 1 && this.collectionLinecount.getSeries(0).getItemCount() == 0);
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    /**
     * find the first bucket to graph. This depends on the value of the first bucket read from the DB and the start date of the graph.
     * Depending on the values of those, either of them could be the first bucket graphed. But then we need to find them for both the
     * buckets that the Slurp will use and the buckets that the graph will use (they may be different).
     *
     * @param firstBucketDataSlurp   first bucket read from the DB
     * @param periodSlurp PeriodSlurp
     * @param periodGraph
     * @return left is the graph bucket, right is the slurp bucket
     */
    private IntPair getFirstBuckets(int firstBucketDataSlurp, PeriodUnit periodSlurp, PeriodUnit periodGraph, boolean isTrunklike, TimeZone timeZone)
        throws BucketGraph.InvalidBucketException {
        Period firstPeriodGraphDate = new Period(periodGraph, dateStart, timeZone);
        Period firstPeriodSlurpData = new Period(periodSlurp, firstBucketDataSlurp, timeZone);
        // find the graph bucket the first slurp bucket falls in
        Period firstPeriodGraphData =
            new Period(periodGraph, firstPeriodSlurpData.getStartDate(), timeZone);

        // For trunk-like data, the data's first graph bucket moves one bucket earlier.
        if (isTrunklike) {
            firstPeriodGraphData.setToNextBucket(-1);
        }

        // The later of the two candidate starts wins, so the graph begins at neither the requested
        // start nor the data's first bucket if the other is later.
        Period firstPeriodGraph =
            (firstPeriodGraphDate.getStartTime() > firstPeriodGraphData.getStartTime()) ? firstPeriodGraphDate : firstPeriodGraphData;

        // now that we know the graph bucket, we get the first slurp bucket that falls in that graph bucket
        return new IntPair(firstPeriodGraph.getBucket(), new Period(periodSlurp, firstPeriodGraph.getStartDate(), timeZone).getBucket());
    }

    /**
     * find the last bucket to graph. This depends on the value of the last bucket read from the DB and the end date of the graph.
     * Depending on the values of those, either of them could be the last bucket graphed. But then we need to find them for both the
     * buckets that the Slurp will use and the buckets that the graph will use (they may be different).
     *
     *
     * @param lastBucketDataSlurp
     * @param periodSlurp
     * @param periodGraph
     * @return left is the graph bucket, right is the slurp bucket
     */
    private IntPair getLastBuckets(int lastBucketDataSlurp, PeriodUnit periodSlurp, PeriodUnit periodGraph, TimeZone timeZone)
        throws BucketGraph.InvalidBucketException {
        Period lastPeriodGraphDate = new Period(periodGraph, dateEnd, timeZone);
        Period lastPeriodSlurpData = new Period(periodSlurp, lastBucketDataSlurp, timeZone);
        // find the graph bucket the last slurp bucket falls in
        Period lastPeriodGraphData =
            new Period(periodGraph, lastPeriodSlurpData.getEndDate(), timeZone);

        // The earlier of the two candidate ends wins.
        Period lastPeriodGraph =
            (lastPeriodGraphDate.getStartTime() < lastPeriodGraphData.getStartTime()) ? lastPeriodGraphDate : lastPeriodGraphData;

        // now that we know the graph bucket, we get the last slurp bucket that falls in that graph bucket
        return new IntPair(lastPeriodGraph.getBucket(), new Period(periodSlurp, lastPeriodGraph.getEndDate(), timeZone).getBucket());
    }

    /**
     * Builds the line count and revision count series for the graph from the data available.
     *
     * @param allBuckets
     * @param isTrunkLike
     * @param periodSlurp
     * @param periodGraph
     * @param repname
     * @param maxElements
     * @param timeZone
     * @param renameRules rules for renaming branches/tags from the display name
     * @param changeView
     * @param dateStartChange
     */
    private void constructXYSeries(BucketDataCollection allBuckets, boolean isTrunkLike, PeriodUnit periodSlurp, PeriodUnit periodGraph,
                                   String repname, int maxElements, TimeZone timeZone, RenamingRules renameRules, boolean changeView, Date dateStartChange)  throws DbException{
        try {
            // the first 2 values returned are the first buckets in the graph and slurp periods
            IntPair firstBuckets = getFirstBuckets(allBuckets.getFirstBucket(), periodSlurp, periodGraph, isTrunkLike, timeZone);
            int firstGraphBucket = firstBuckets.getFirst();
            int firstSlurpBucket = firstBuckets.getSecond();
            IntPair lastBuckets = getLastBuckets(allBuckets.getLastBucket(), periodSlurp, periodGraph, timeZone);
            int lastGraphBucket = lastBuckets.getFirst();
            int lastSlurpBucket = lastBuckets.getSecond();

            // graphDataPoints - the data points that will be displayed on the x-axis of the graph
            int numDataPoints = lastGraphBucket - firstGraphBucket + 1; // number of xdatapoints

            // graphDataPeriods - the periods that the data point ends fall on a graph
            Period[] dataPeriods = new Period[numDataPoints];
            for (int i = firstGraphBucket; i < lastGraphBucket + 1; i++) {
                dataPeriods[i - firstGraphBucket] = new Period(periodGraph, i, timeZone);
            }


            // Series are created in the order that consolidateAndSort returns the buckets.
            for (BucketData bucketData : allBuckets.consolidateAndSort(this.dateStart, this.dateEnd, periodSlurp, periodGraph, timeZone,
                                                                     maxElements, renameRules, changeView)) {
                String key = formatLabel(bucketData.getLabel());
                int[] linecount = new int[numDataPoints];
                int[] revcount = new int[numDataPoints];

                int totalLinecount = bucketData.fillDataArrays(linecount, revcount, firstSlurpBucket, lastSlurpBucket, dataPeriods, timeZone, periodSlurp);
                int firstLinecount = totalLinecount;
                int i = 0;
                // This adds up the line count change of every graph period that starts before
                // dateStart. Starting from the count returned by fillDataArrays, that gives the
                // baseline at dateStart for the change view. The loop stops at the first period
                // starting at or after dateStart.
                while (dateStart.getTime() > dataPeriods[i].getStartTime()) {
                    firstLinecount = firstLinecount + linecount[i];
                    i++;
                }
                for (i = 0; i < numDataPoints; i++) {
                    totalLinecount += linecount[i];
                    if (changeView) {
                        String description = "total linecount " + totalLinecount + ", from " + firstLinecount + " on " +
                                             tooltipDateFormat.format(dateStart);
                        // This plots the change since dateStart. With a baseline of 105 and a
                        // running total of 108, the point is 3.
                        addDatapoint(key, totalLinecount-firstLinecount, revcount[i], dataPeriods[i], description);
                    }
                    else {
                        addDatapoint(key, totalLinecount, revcount[i], dataPeriods[i], "");
                    }
                }
                // The extra point repeats the line count with a revision count of 0, one graph
                // period earlier.
                if (numDataPoints == 1) {
                    // add an extra data point in the preceding period so a single data point still draws a line
                    Period periodExtra = dataPeriods[0].getNextBucket(-1);
                    if (changeView) {
                        String description = "total linecount " + totalLinecount + ", from " + firstLinecount + " on " +
                                             tooltipDateFormat.format(dateStart);
                        addDatapoint(key, totalLinecount-firstLinecount, 0, periodExtra, description);
                    }
                    else {
                        addDatapoint(key, totalLinecount, 0, periodExtra, "");
                    }
                }
            }
        } catch (BucketGraph.InvalidBucketException e) {
            // the bucket may not parse into a period; fall back to having no data
            Logs.APP_LOG.warn("Repository " + repname + ": Error parsing bucket: " + e.getMessage());
        }
    }

    /**
     * Calculates the earliest and latest dates for use in graphs.
     *
     * @param dateStart      desired start time
     * @param dateEnd        desired end time
     * @param firstBucket   first bucket of available data
     * @param lastBucket    final bucket of available data
     * @param periodSlurp     type of slurp data is stored in
     * @param timeZone
     * @param changeView 
     * @return start date and end dates for the graph to cover
     */
    static Pair<Date, Date> calculateDates(Date dateStart, Date dateEnd, int firstBucket, int lastBucket, PeriodUnit periodSlurp, TimeZone timeZone, boolean changeView)
        throws BucketGraph.InvalidBucketException {
        // An inverted bucket range is treated as the single first bucket.
        if (firstBucket > lastBucket) {
            lastBucket = firstBucket;
        }
        Period periodDataStart = new Period(periodSlurp, firstBucket, timeZone);
        Period periodDataEnd = new Period(periodSlurp, lastBucket, timeZone);
        // fill in missing ends of the date range from the data.
        if (dateStart == null) {
            dateStart = periodDataStart.getStartDate();
        }
        if (dateEnd == null) {
            // Without a requested end, the range stops at the start of the last data bucket, not
            // its end.
            dateEnd = periodDataEnd.getStartDate(); // start of the last data bucket
        }
        // A requested end before the requested start falls back to the full data range.
        if (dateEnd.getTime() < dateStart.getTime()) {
            // do all available data!
            dateStart = periodDataStart.getStartDate();
            dateEnd = periodDataEnd.getEndDate();
        }

        // This clamps the requested range to the data, using the later start bucket and the
        // earlier end bucket.
        Period periodParamStart = new Period(periodSlurp, dateStart, timeZone);
        Period min = (periodParamStart.getBucket() > periodDataStart.getBucket()) ? periodParamStart : periodDataStart;
        Period periodParamEnd = new Period(periodSlurp, dateEnd, timeZone);
        Period max = (periodParamEnd.getBucket() < periodDataEnd.getBucket()) ? periodParamEnd : periodDataEnd;
        if (min.getStartTime() > max.getStartTime()) {
            // none of the requested data exists. so lets show it all.
            min = periodDataStart;
            max = periodDataEnd;
        }

        // if the range covers fewer than 7 buckets, widen it on both sides until it does
        while ((max.getBucket() - min.getBucket()) < 7) {
            max.setToNextBucket(1);
            min.setToNextBucket(-1);
        }

        // pad the front and the back a little so the bars don't overlap with the graph borders.
        // NB: this gives a bit of white space around the graph.
        long buffer = (max.getEndTime() - min.getEndTime()) / 18;
        return new Pair<Date, Date>(new Date(min.getStartTime() - buffer), new Date(max.getEndTime() + buffer));
    }

    static PeriodUnit choosePeriod(int graphWidth, Date minDate, Date maxDate, boolean isMiniChart) {
        long length = maxDate.getTime() - minDate.getTime();
        // The most buckets that fit across the plot. A 330 pixel chart page gives (330 - 30) / 5 =
        // 60, and a 330 pixel mini chart gives 300 / 3 = 100. Widths of 30 or less give 0 or less,
        // and the result is then always YEAR.
        long maxBuckets = (graphWidth - GRAPH_BORDER_WIDTH) / (isMiniChart ? MAX_BAR_WIDTH_MINICHART : MAX_BAR_WIDTH_CHARTPAGE);
        // The division runs on longs before the cast, so partial days are dropped: 36 hours counts
        // as 1 day, and anything under 24 hours counts as 0.
        double days = (double) (length / (1000 * 60 * 60 * 24));
        double weeks = days / 7;
        double months = days / 30.4;
        double years = days / 365.25;
        double quarters = years * 4;
        // This picks the finest unit whose count is strictly below maxBuckets. YEAR is the
        // fallback even when the number of years exceeds maxBuckets.
        PeriodUnit result = PeriodUnit.YEAR;
        long max = maxBuckets;
        if (days < max) {
            result = PeriodUnit.DAY;
        } else if (weeks < max) {
            result = PeriodUnit.WEEK;
        } else if (months < max) {
            result = PeriodUnit.MONTH;
        } else if (quarters < max) {
            result = PeriodUnit.QUARTER;
        }
        return result;
    }

}
