/*
 * Represents one bucket of time for a period unit and time zone, keeping the bucket number
 * together with the start and end dates that PeriodUnit computes for it. Setting by bucket number
 * and setting by date both recompute all three values. The stepping methods move forward or back
 * by a number of buckets, either in place or as a new object. The dates feed chart output through
 * JFreeChart's TimePeriod and tooltip text.
 */
package com.evbevex.fisheye.bucket;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jfree.data.time.SimpleTimePeriod;
import org.jfree.data.time.TimePeriod;

public class Period {

    @Override
    public String toString() {
        SimpleDateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss zz yyyy");
        df.setTimeZone(timeZone);
        return bucket+" ("+df.format(startDate)+" - "+df.format(endDate)+")";
    }

    private Date startDate;
    private Date endDate;
    private PeriodUnit periodUnit;

    private int bucket;
    private TimeZone timeZone;

    public Period(PeriodUnit period, TimeZone timeZone) {
        this.periodUnit = period;
        this.timeZone=timeZone;
        // Starts at the bucket that contains time zero of Date.
        setPeriod(new Date(0));
    }

    public Period(PeriodUnit period, int bucket, TimeZone timeZone) throws BucketGraph.InvalidBucketException {
        this.periodUnit = period;
        this.timeZone=timeZone;
        setPeriod(bucket);
    }

    public Period(PeriodUnit period, Date date, TimeZone timeZone) {
        this.periodUnit = period;
        this.timeZone=timeZone;
        setPeriod(date);
    }

    public void setPeriod(int bucket) throws BucketGraph.InvalidBucketException {
        this.bucket = bucket;
        startDate = bucketToStartDate(bucket);
        endDate = bucketToEndDate(bucket);
    }
    
    public void setPeriod(Date date){
    	// Unlike the bucket-number path, this calls PeriodUnit directly, so an array index error
    	// here is not turned into InvalidBucketException.
    	bucket = periodUnit.dateToBucket(date.getTime(),timeZone);
    	startDate = new Date(periodUnit.bucketToStartDate(bucket, timeZone));
    	endDate = new Date(periodUnit.bucketToEndDate(bucket, timeZone));
    }

    public int getBucket() {
        return bucket;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getStartTime() {
        return startDate.getTime();
    }

    public long getEndTime() {
        return endDate.getTime();
    }

    public Date bucketToStartDate(int bucket) throws BucketGraph.InvalidBucketException{
    	try{
    		return new Date(periodUnit.bucketToStartDate(bucket, timeZone));
    	}catch(ArrayIndexOutOfBoundsException e){
    		throw new BucketGraph.InvalidBucketException("Invalid month or year bucket");
    	}    	 
    }

    public Date bucketToEndDate(int bucket) throws BucketGraph.InvalidBucketException{
    	try{
    		return new Date(periodUnit.bucketToEndDate(bucket,timeZone));
    	}catch(ArrayIndexOutOfBoundsException e){
    		throw new BucketGraph.InvalidBucketException("Invalid month or year bucket");
    	}    	
    }

  
    /**
     * The step may be negative; for example, bucket 10 with step -2 moves this period to bucket 8
     * and recomputes its dates.
     */
    public void setToNextBucket(int step) throws BucketGraph.InvalidBucketException {
        setPeriod(bucket+step);
    }

    public Period getNextBucket(int step) throws BucketGraph.InvalidBucketException {
        return new Period(periodUnit, bucket+step, timeZone);
    }

    public String getStringTT(SimpleDateFormat tooltipDateFormat) {
        String result = tooltipDateFormat.format(startDate);
        // A day bucket shows only its start, while longer units show "start to end" in the given
        // format.
        if (periodUnit!=PeriodUnit.DAY) {
            result+=" to "+tooltipDateFormat.format(endDate);
        }
        return result;
    }

    public TimePeriod getTimePeriod() {
        return new SimpleTimePeriod(startDate, endDate);
    }

    public PeriodUnit getPeriodUnit() {
        return periodUnit;
    }
}
