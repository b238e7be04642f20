/*
 * Holds one labelled series of per-bucket line and revision counts in a sorted int-keyed map,
 * merging counts when the same bucket is added more than once. The readers walk entries in
 * ascending bucket order. getTotalAtBucket and getSortValue build running line totals,
 * fillDataArrays folds buckets into caller-supplied period slots, and getPeriodData reads each
 * bucket as a day period. Instances compare by label alone.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.util.Pair;

import it.unimi.dsi.fastutil.ints.Int2ObjectAVLTreeMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectSortedMap;
import it.unimi.dsi.fastutil.objects.ObjectSortedSet;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps track of the Bucketdata.
 */
public class BucketData implements Comparable<BucketData> {

	private String label;
	/**
	 * The keys are bucket numbers; the AVL map keeps them sorted, which the early-break loops
	 * below depend on.
	 */
	private final Int2ObjectSortedMap<BucketDataElement> data;

	public BucketData(String label) {
		data = new Int2ObjectAVLTreeMap<BucketDataElement>();
		this.label = label;
	}

	public BucketData(String label, int bucket, int linecount, int revcount) {
		data = new Int2ObjectAVLTreeMap<BucketDataElement>();
		this.label = label;
		add(bucket, linecount, revcount);
	}

	public int size() {
		return data.size();
	}

	BucketDataElement getBucketData(int bucket) {
		return data.get(bucket);
	}

	/**
	 * An existing element is updated in place, so the put simply stores the same object again.
	 */
	public void add(int bucket, int linecount, int revcount) throws NullPointerException {
		BucketDataElement dataElement = getBucketData(bucket);
		if (dataElement == null) {
			dataElement = new BucketDataElement(linecount, revcount);
		} else {
			dataElement.add(linecount, revcount);
		}
		data.put(bucket, dataElement);
	}

	public String toString() {
		return data.toString().replaceAll("=>", "=");
	}

	/**
	 * Merges newData into this series by having newData push each of its entries back through add;
	 * a null newData is ignored.
	 */
	public void addAllValues(BucketData newData) {
		if (newData != null)
			newData.addAllValuesInverse(this);
	}

	private void addAllValuesInverse(BucketData oldData) {
		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet()) {
			oldData.add(element.getIntKey(), element.getValue().getLinecount(), element.getValue().getRevcount());
		}
	}

	/**
	 * fastutil throws NoSuchElementException from firstIntKey and lastIntKey when the series is
	 * empty.
	 */
	public int getFirstBucket() {
		return data.firstIntKey();
	}

	public int getLastBucket() {
		return data.lastIntKey();
	}

	/**
	 * Returns the cumulative line count up to and including bucket. For example, with buckets
	 * 1:+10, 3:-2 and 5:+4, bucket 4 gives 8.
	 */
	public int getTotalAtBucket(int bucket) {
		int total = 0;
		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet()) {
			if (element.getIntKey() > bucket)
				break;
			total += element.getValue().getLinecount();
		}
		return total;
	}

	/**
	 * With change false, total runs from the very first bucket; with change true, only buckets
	 * from startBucket onward count. Using buckets 1:+10, 3:-2 and 5:+4 with a range of 3 to 5:
	 * change false gives total 12 and sum 8+12=20, while change true gives total 2 and sum 2+2=4.
	 * Returns null when no bucket falls in the range.
	 */
	public SortValue getSortValue(final int startBucket, final int endBucket, final boolean change) {
		int total = 0;
		int sum = 0;
		boolean hasData = false;
		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet()) {
			if (element.getIntKey() > endBucket)
				break;
			if (!change || element.getIntKey() >= startBucket) {
				total += element.getValue().getLinecount();
			}
			if (element.getIntKey() >= startBucket) {
				hasData = true;
				sum += Math.abs(total);
			}
		}
		if (hasData) {
			return new SortValue(label, total, sum);
		} else {
			return null;
		}
	}

	public BucketData copy() {
		BucketData copy = new BucketData(label);
		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet())
			copy.add(element.getIntKey(), element.getValue().getLinecount(), element.getValue().getRevcount());
		return copy;
	}

	/**
	 * Buckets before firstSlurpBucket only add to the returned starting line count. Each bucket in
	 * range is added to the first data period whose end time is not before the end of the bucket's
	 * own period. index only moves forward, which relies on ascending buckets and sorted
	 * dataPeriods.
	 */
	public int fillDataArrays(int[] linecount, int[] revcount, int firstSlurpBucket, int lastSlurpBucket, Period[] dataPeriods, TimeZone timeZone, PeriodUnit periodSlurp) throws BucketGraph.InvalidBucketException {
		int index = 0;
		int totalLinecount = 0;
		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet()) {
			if (element.getIntKey() < firstSlurpBucket) {
				totalLinecount += element.getValue().getLinecount(); // slurp to get current linecount.
				continue;
			}

			if (element.getIntKey() > lastSlurpBucket) {
				break;
			}

			Period slurpPeriod = new Period(periodSlurp, element.getIntKey(), timeZone);

			while (index < dataPeriods.length && dataPeriods[index].getEndTime() < slurpPeriod.getEndTime()) {
				index++;
			}

			linecount[index] += element.getValue().getLinecount();
			revcount[index] += element.getValue().getRevcount();

		}
		return totalLinecount;
	}

	/**
	 * Every bucket is read as a DAY period, whatever unit was used to build the series.
	 */
	public List<Pair<Period, BucketDataElement>> getPeriodData(TimeZone timeZone) throws BucketGraph.InvalidBucketException {
		ArrayList<Pair<Period, BucketDataElement>> periods = new ArrayList<Pair<Period, BucketDataElement>>(data.size());

		for (Int2ObjectMap.Entry<BucketDataElement> element : data.int2ObjectEntrySet()) {
			periods.add(new Pair<Period, BucketDataElement>(new Period(PeriodUnit.DAY, element.getIntKey(), timeZone), element.getValue()));
		}
		return periods;
	}

	public int compareTo(BucketData bucketData) {
		return label.compareTo(bucketData.label);
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

    /**
     * Returns the live entry set, so changes made through it alter this series.
     */
    public ObjectSortedSet<Int2ObjectMap.Entry<BucketDataElement>> entrySet() {
        return data.int2ObjectEntrySet();
    }

    public Int2ObjectSortedMap<BucketDataElement> getData() {
		return data;
	}
}
