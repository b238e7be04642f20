/*
 * Groups BucketData series by label in an insertion-ordered map, merging series that share a
 * label. consolidateAndSort is the main path. It applies optional renaming rules, then scores each
 * series over the graph date range with BucketData.getSortValue. It keeps the top-scoring series,
 * folds the rest into one "Other" series, and reorders the kept ones by last value. The remaining
 * methods give bucket bounds, deep copies, pie totals at a date and direct map access.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.objects.Object2IntAVLTreeMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntSortedMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class BucketDataCollection {

    private final Object2ObjectLinkedOpenHashMap<String,BucketData> data = new Object2ObjectLinkedOpenHashMap<String,BucketData>();

    /**
     * When the label already exists, value's counts are added into the stored series and value
     * itself is not kept.
     */
    public void add(BucketData value) {
        BucketData bucketData = get(value.getLabel());
        if (bucketData == null) {
            data.put(value.getLabel(), value);
        } else {
            bucketData.addAllValues(value);
            data.put(value.getLabel(), bucketData);
        }
    }

    public void add(BucketDataCollection collection) {
        for (BucketData item : collection.data.values()) {
            add(item);
        }
    }

    BucketData get(String key) {
        return data.get(key);
    }

    public void add(String key, int bucket, int linecount, int revcount) {
        if (!data.containsKey(key)) data.put(key, new BucketData(key));
        data.get(key).add(bucket, linecount, revcount);
    }

    /**
     * With no series, Integer.MAX_VALUE is returned unchanged; likewise getLastBucket returns
     * Integer.MIN_VALUE.
     */
    public int getFirstBucket() {
        int min = Integer.MAX_VALUE;
        for (BucketData bucketData : data.values()) {
            min = Math.min(min, bucketData.getFirstBucket());
        }
        return min;
    }


    public int getLastBucket() {
        int max = Integer.MIN_VALUE;
        for (BucketData bucketData : data.values()) {
            max = Math.max(max, bucketData.getLastBucket());
        }
        return max;
    }

    /**
     * @return a String representation - useful for development
     */
    public String toString() {
        return data.toString().replaceAll("=>", "=");
    }

    public int collectionCount() {
        return data.size();
    }

    public List<BucketData> consolidateAndSort(Date dateStart, Date dateEnd, PeriodUnit periodSlurp, PeriodUnit periodGraph,
            TimeZone timeZone, int maxElements, RenamingRules renameRules, final boolean change) throws DbException {

        // Renaming runs before scoring, so series that end up under one label are scored together.
        if (renameRules != null)
            renameRules.applyRulesXY(this);


        // If we have less than 2 elements in this collection just return the data.
        if (data.size() < 2) return new ArrayList<BucketData>(data.values());

        List<SortValue> sortVals = getSortValues(dateStart, dateEnd, periodGraph, periodSlurp, timeZone, change);
        List<BucketData> newData = new ArrayList<BucketData>();

        // Worked examples with maxElements 5: with exactly 5 scored, all 5 are kept and there is
        // no Other; with 8, 4 are kept and the other 4 go into Other; with 3, all 3 are kept.
        final int numNotOther = sortVals.size() == maxElements ? maxElements : Math.min(maxElements - 1, sortVals.size());
        String key;
        // After this sort, the first numNotOther entries are the ones kept.
        Collections.sort(sortVals, SortValue.getSumComparator());

        BucketData otherData = null;
        if (sortVals.size() > maxElements) {
            otherData = new BucketData("Other");
            for (int i = numNotOther; i < sortVals.size(); i++) {
                key = sortVals.get(i).key;
                // Series that getSortValues dropped, either for having no data in range or for
                // being the __ALL_ entries, are neither kept nor added to Other.
                otherData.addAllValues(data.get(key));
            }
        }
        sortVals = sortVals.subList(0, numNotOther);
        // The kept series are reordered by last value for display.
        Collections.sort(sortVals, SortValue.getLastValueComparator());

        for (SortValue sortVal : sortVals) {
            key = sortVal.key;
            // The returned list holds this collection's own BucketData objects, not copies.
            newData.add(data.get(key));
        }
        if (otherData != null) newData.add(otherData);
        return newData;
    }

    private List<SortValue> getSortValues(Date dateStart, Date dateEnd, PeriodUnit periodGraph, PeriodUnit periodSlurp, TimeZone timeZone, final boolean change) {
        // The bucket range covers whole graph periods: it runs from the start of the graph period
        // containing dateStart to the end of the graph period containing dateEnd, expressed in
        // slurp buckets.
        final Period firstPeriodGraph = new Period(periodGraph, dateStart, timeZone);
        final Period firstPeriodSlurp = new Period(periodSlurp, firstPeriodGraph.getStartDate(), timeZone);
        final int firstBucket = firstPeriodSlurp.getBucket();

        final Period lastPeriodGraph = new Period(periodGraph, dateEnd, timeZone);
        final Period lastPeriodSlurp = new Period(periodSlurp, lastPeriodGraph.getEndDate(), timeZone);
        final int lastBucket = lastPeriodSlurp.getBucket();

        List<SortValue> sortVals = new ArrayList<SortValue>();
        for (Map.Entry<String, BucketData> element : data.entrySet()) {
            // Skip the __ALL_AUTHORS__ and __ALL_EXTENSIONS__ entries.
            if (element.getKey().equals("__ALL_AUTHORS__") || element.getKey().equals("__ALL_EXTENSIONS__")) continue;
            SortValue sortValue = element.getValue().getSortValue(firstBucket, lastBucket, change);
            if (sortValue != null) sortVals.add(sortValue);
        }
        return sortVals;
    }

    /**
     * Acts only when exactly one series exists, relabelling both its map key and the series
     * itself.
     */
    public void renameKey(String newName) {
        if (data.keySet().size() == 1) {
            String oldKey;
            BucketData bucketData;
            for (Iterator iterator = data.keySet().iterator(); iterator.hasNext();) {
                oldKey = (String) iterator.next();
                bucketData = data.get(oldKey);
                data.remove(oldKey);
                bucketData.setLabel(newName);
                data.put(newName, bucketData);
            }
        }
    }

    public BucketData getFirst() {
        if (data.size() > 0) {
            // In the linked map, firstKey is the earliest-inserted label.
            return data.get(data.firstKey());
        } else {
            return null;
        }
    }

    /**
     * A deep copy: each series is copied through BucketData.copy.
     */
    public BucketDataCollection copy() {
        BucketDataCollection copy = new BucketDataCollection();
        BucketData bucketData;
        for (Iterator iterator = data.values().iterator(); iterator.hasNext();) {
            bucketData = (BucketData) iterator.next();
            copy.add(bucketData.copy());
        }
        return copy;
    }

    public Object2IntMap<String> getPieValues(Date date, TimeZone timeZone, PeriodUnit periodSlurp) {
        Object2IntSortedMap<String> pieValues = new Object2IntAVLTreeMap<String>();
        for (BucketData item : data.values()) {
            // Each pie value is the series' cumulative line count at the slurp bucket containing
            // date.
            pieValues.put(item.getLabel(), item.getTotalAtBucket(periodSlurp.dateToBucket(date.getTime(), timeZone)));
        }
        return pieValues;
    }

    public BucketData remove(String oldLabel) {
        return data.remove(oldLabel);
    }

    public ObjectSortedSet<Map.Entry<String, BucketData>> entrySet() {
        return data.entrySet();
    }
}
