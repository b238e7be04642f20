/*
 * Builds a distribution sparkline over reviews from a stream of state-change log records. The
 * processor treats each run of consecutive records that share a review id as one review. When the
 * id changes, or after the final record, it flushes that review: if any of its records passed
 * includeReview, it adds the review's attribute value (supplied by the subclass) to a
 * value-to-count map and to a running total and count. getData then spreads the map over fixed
 * buckets, and getSummary gives the mean attribute value of the counted reviews.
 */
package com.evbevex.crucible.actions.chart;

import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.managers.LogRecordProcessor;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.reports.DistributionSparkLineCreator;
import com.evbevex.crucible.reports.SparkLineCreator;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.Date;
import java.util.Iterator;

public abstract class PerReviewSparklineCalculator extends BaseSparklineCalculator {
    /**
     * All accumulated state lives in the processor's fields and nothing resets them, so a second
     * pass over the records adds to the first.
     */
    private LogRecordProcessor processor = new LogRecordProcessor() {
        // Accumulation Data which will be needed for the distribution report:
        private static final int NUMBER_OF_BUCKETS = 30;
        private Int2IntMap attributeDistribution = new Int2IntOpenHashMap();

        // -1 marks that no review has been seen yet, so the flush triggered by the very first
        // record records nothing.
        int currentReviewId = -1;
        boolean includeCurrentReview = false;
        boolean calculationsComplete = false;

        double reviewCount = 0;
        double attributeTotal = 0;

        public void handle(StateChangeLog log) {
            if (log.getReviewId() != currentReviewId) {
                processReview();
                currentReviewId = log.getReviewId();
            }

            // Once any record of the current review qualifies, the flag stays set and
            // includeReview is no longer consulted for the rest of that review's records.
            if (!includeCurrentReview) {
                includeCurrentReview = includeReview(log);
            }
        }

        // Flushes the last review, which has no following id change to trigger it.
        public void afterFinalRecord() {
            processReview();
            calculationsComplete = true;
        }

        public double[] getData() {

            // Distribute the attribute values into a fixed number of buckets.
            // First discover the largest attribute value...
            int largest = 0;
            for (Iterator keys = attributeDistribution.keySet().iterator(); keys.hasNext();) {
                int key = (Integer) keys.next();
                if (key > largest) {
                    largest = key;
                }
            }

            // Bucket width is the largest value divided by 30, at least 1. For example, a largest
            // value of 95 gives width 3, so value 10 lands in bucket 3, while 95 computes 31 and
            // is clamped to 29.
            int wouldBeBucket = (largest / NUMBER_OF_BUCKETS);
            if (wouldBeBucket == 0) {
                wouldBeBucket = 1;
            }

            double[] bucketData = new double[NUMBER_OF_BUCKETS + 1];
            for (Int2IntMap.Entry e : attributeDistribution.int2IntEntrySet()) {
                int i = e.getIntKey() / wouldBeBucket;
                if (i < 0) {
                    i = 0;
                }
                if (i > NUMBER_OF_BUCKETS - 1) {
                    i = NUMBER_OF_BUCKETS - 1;
                }
                bucketData[i] += e.getIntValue();
            }
            return bucketData;
        }

        public double getSummary() {
            // Mean attribute value over the counted reviews, or 0.0 when none were counted, which
            // avoids dividing by zero.
            return reviewCount == 0 ? 0.0 : attributeTotal / reviewCount;
        }

        public boolean calculationsComplete() {
            return calculationsComplete;
        }

        private void processReview() {
            if (currentReviewId != -1 && includeCurrentReview) {
                int attributeValue = getReviewAttribute(ReviewManager.getReviewById(currentReviewId));
                // get returns the map's default of 0 for a value not seen before, so the first
                // review with that value stores a count of 1.
                attributeDistribution.put(attributeValue, attributeDistribution.get(attributeValue) + 1);
                reviewCount++;
                attributeTotal += attributeValue;
                // Clearing the flag here makes the next review start out unqualified.
                includeCurrentReview = false;
            }
        }
    };

    protected abstract boolean includeReview(StateChangeLog log);

    protected abstract int getReviewAttribute(Review review);

    public PerReviewSparklineCalculator(Date fromDate, Date toDate) {
        super(fromDate, toDate);
    }

    @Override
    protected SparkLineCreator getCreator() {
        return new DistributionSparkLineCreator();
    }

    public LogRecordProcessor getLogRecordProcessor() {
        return processor;
    }
}
