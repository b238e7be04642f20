/*
 * Base for sparkline calculators: it holds a fixed date range, and each subclass supplies the
 * sparkline creator and the processor that reads log records.
 */
package com.evbevex.crucible.actions.chart;

import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.reports.SparkLineCreator;

import java.util.Date;

/**
 * Computes one sparkline over the review log records between two dates.
 */
public abstract class BaseSparklineCalculator {
    /**
     * Both dates are fixed at construction.
     */
    private final Date fromDate;
    private final Date toDate;

    public BaseSparklineCalculator(Date fromDate, Date toDate) {
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public Date getToDate() {
        return toDate;
    }

    protected abstract SparkLineCreator getCreator();

    public abstract LogRecordProcessor getLogRecordProcessor();
}
