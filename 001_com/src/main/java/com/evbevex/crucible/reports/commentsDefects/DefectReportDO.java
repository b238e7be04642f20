/*
 * Holds one row of a defect report: a metric, one of its field values and how many defects carry
 * that value, all fixed at construction.
 */
package com.evbevex.crucible.reports.commentsDefects;

/**
 * How many defects fall under one value of a metric.
 */
public class DefectReportDO {
    private final String metricName;
    private final String fieldName;
    private final long count;

    /**
     * The count is unboxed into a long field, so it must not be null.
     */
    public DefectReportDO(String metricName, String fieldName, Long count) {
        this.metricName = metricName;
        this.fieldName = fieldName;
        this.count = count;
    }

    public String getMetricName() {
        return metricName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getCount() {
        return count;
    }
}
