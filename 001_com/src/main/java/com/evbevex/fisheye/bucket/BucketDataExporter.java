/*
 * Writes the series from bucketGraph.getBuckets as a JSON array of one-key objects, each mapping a
 * series label to its buckets in ascending order. Each bucket becomes an object holding
 * loc_change, num_revisions and start_time. The start_time comes from reading the bucket number as
 * a day period in the graph's time zone.
 */
package com.evbevex.fisheye.bucket;

import com.evbevex.fisheye.rep.DbException;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONWriter;

/**
 * Exports {@link BucketData} as JSON.
 */
public class BucketDataExporter {

    /**
     * Output all data as a JSON array to the Writer, and close writer after done.
     *
     * @throws com.evbevex.fisheye.rep.DbException
     * @throws com.evbevex.fisheye.bucket.BucketGraph.InvalidBucketException
     * @throws org.json.JSONException
     */
    public static void writeRawDataJson(Writer writer, ParameterSetRetrieve dataParams, BucketGraph bucketGraph) throws DbException, BucketGraph.InvalidBucketException, JSONException, IOException {

        BucketDataCollection data = bucketGraph.getBuckets(dataParams);

        JSONWriter jWriter = new JSONWriter(writer);
        jWriter.array();

        // Series appear in the collection's insertion order.
        for (Map.Entry<String, BucketData> series : data.entrySet()) {
            jWriter.object();
            jWriter.key(series.getKey());
            jWriter.array();

            for (Int2ObjectMap.Entry<BucketDataElement> value : series.getValue().entrySet()) {
                writeDataElement(bucketGraph, jWriter, value.getIntKey(), value.getValue());
            }

            jWriter.endArray();
            jWriter.endObject();
        }

        jWriter.endArray();
        writer.close();
    }

    /**
     * start_time is the start of the DAY period that the bucket number denotes, in the graph's
     * time zone.
     */
    private static void writeDataElement(BucketGraph bucketGraph, JSONWriter jWriter, int bucket, BucketDataElement dataElement) throws BucketGraph.InvalidBucketException, DbException, JSONException {
        Period day = new Period(PeriodUnit.DAY, bucket, bucketGraph.getTimeZone());

        jWriter.object();
        jWriter.key("loc_change");
        jWriter.value(dataElement.getLinecount());
        jWriter.key("num_revisions");
        jWriter.value(dataElement.getRevcount());
        jWriter.key("start_time");
        jWriter.value(day.getStartTime());

        jWriter.endObject();
    }
}
