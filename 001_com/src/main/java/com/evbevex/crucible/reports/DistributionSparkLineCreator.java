package com.evbevex.crucible.reports;

/**
 * The creator of distribution sparklines (values spread over buckets).
 */
public class DistributionSparkLineCreator implements SparkLineCreator {
}
