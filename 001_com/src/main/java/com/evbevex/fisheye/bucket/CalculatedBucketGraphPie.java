/*
 * Builds a JFreeChart pie dataset of line counts per key, either from a ready map of values or
 * from a bucket collection's values at a given date. Each constructor applies optional renaming
 * rules and inserts every entry with a formatted label, skipping the all-authors and
 * all-extensions totals. It then keeps the largest slices and folds small or extra ones into a
 * single "Other" slice.
 */
package com.evbevex.fisheye.bucket;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.SortOrder;

public class CalculatedBucketGraphPie extends CalculatedBucketGraph {

    private DefaultPieDataset pieData = new DefaultPieDataset();
    private final Date date;

    /**
     * Slices below 3% of the total go into Other even when there are fewer slices than maxItems.
     */
    private static final double MIN_FRACTION_TO_SHOW = 0.03;
    private static final int MAX_ELEMENTS_TO_SHOW = 10;

    public CalculatedBucketGraphPie(Date date, Object2IntMap<String> pieValues, RenamingRules renameRules, int maxItems) {
        this.date = date;
        processData(pieValues, renameRules, maxItems);
    }

    public CalculatedBucketGraphPie(Date date, BucketDataCollection bucketsAll, PeriodUnit periodSlurp, TimeZone timeZone, RenamingRules renameRules, int maxItems) {
        this.date = date;
        Object2IntMap<String> pieValues = bucketsAll.getPieValues(date, timeZone, periodSlurp);
        processData(pieValues, renameRules, maxItems);
    }

    public CalculatedBucketGraphPie(Date date, BucketDataCollection bucketsAll, PeriodUnit periodSlurp, TimeZone timeZone, RenamingRules renameRules) {
        // Defaults to ten slices, counting any Other slice.
        this(date, bucketsAll, periodSlurp, timeZone, renameRules, MAX_ELEMENTS_TO_SHOW);
    }

    private void processData(Object2IntMap<String> pieValues, RenamingRules renameRules, int maxItems) {
        // The rules run on the map before any value is read, so the renamed keys are the ones
        // inserted.
        if (renameRules != null) renameRules.applyRulesPie(pieValues);

        for (Object2IntMap.Entry<String> entry : pieValues.object2IntEntrySet()) {
            insertValue(entry.getKey(), entry.getIntValue());
        }

        reducePieData(maxItems);
    }

    public DefaultPieDataset getPieData() {
        return pieData;
    }

    /* Keeps the largest slices and folds the rest into a single "Other" slice. */
    private void reducePieData(int maxItems) {
        double total = 0.0;
        for (int i = 0; i < pieData.getItemCount(); i++) {

            total += pieData.getValue(i).doubleValue();
        }
        int numNotOther;
        // One slot is kept for Other unless the count fits exactly: with maxItems 10, 10 items
        // keep 10, 12 items keep at most 9 and 5 items keep 5; with maxItems 1, 3 items keep 0, so
        // all go into Other.
        if (pieData.getItemCount() == maxItems) numNotOther = maxItems;
        else numNotOther = Math.min(maxItems - 1, pieData.getItemCount());
        pieData.sortByKeys(SortOrder.ASCENDING);
        // Both JFreeChart sorts are stable, so slices with equal values stay in alphabetical key
        // order.
        pieData.sortByValues(SortOrder.DESCENDING);
        double other = 0.0;

        int i;
        for (i = 0; i < numNotOther; i++) {
            // Values are in descending order, so the first slice under the threshold ends the
            // loop: 50, 30, 18 and 2 out of 100 stop at 2. If the total is 0, 0/0 is NaN, the test
            // is false and nothing breaks early.
            if ((pieData.getValue(i).doubleValue()) / total < MIN_FRACTION_TO_SHOW) break;
        }
        // Removing index i shifts the next item down into i, so this loop empties the tail from i
        // onward.
        while (pieData.getItemCount() > i) {
            other += pieData.getValue(i).intValue();
            pieData.remove(pieData.getKey(i));
        }
        // Other is added only when something positive was folded, and it is always appended last.
        if (other > 0.0){
            pieData.insertValue(pieData.getItemCount(), "Other", other);
        }
    }


    @Override
    public boolean noGraphData() {
        return (pieData == null || pieData.getItemCount() == 0);
    }

    public Date getDate() {
        return date;
    }

    void insertValue(String key, int linecountAtDate) {
        if (pieData == null) pieData = new DefaultPieDataset();
        // Totals over all authors or all extensions would double-count every other slice, so they
        // are dropped here.
        if (key.equals("__ALL_AUTHORS__") || key.equals("__ALL_EXTENSIONS__")) {
            //hack - dont display totals of totals
            return;
        }
        key = formatLabel(key);
        pieData.insertValue(0, key, linecountAtDate);
    }
}
