/*
 * Rescales a Lucene sub-query's score by each document's TIMESTAMP value from the metadata index,
 * read as a short field. Each hit's score is multiplied by that value and divided by the current
 * day bucket. The bucket lives in static fields shared by all instances. It is recomputed on the
 * first call after the clock passes the next midnight in the configured time zone.
 */
package com.evbevex.fisheye.lucene;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.bucket.PeriodUnit;
import com.evbevex.fisheye.search.quicksearch2.Fields;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.lucene.search.Query;
import org.apache.lucene.search.function.CustomScoreQuery;
import org.apache.lucene.search.function.FieldScoreQuery;

@SuppressWarnings({"ClassWithoutLogger"})
public class DateWeightingQuery extends CustomScoreQuery {
    private static int today = 0;
    // Starts at 0, so the first customScore call after class load always computes today.
    private static long nextRoll = 0;

    public DateWeightingQuery(Query subQuery, float boost) {
        super(subQuery, new FieldScoreQuery(Fields.TIMESTAMP.name(LuceneIndexes.METADATA.getIndex()), FieldScoreQuery.Type.SHORT));
        setBoost(boost);
        // Strict mode keeps the timestamp field's values out of query normalization, so the raw
        // value feeds customScore.
        setStrict(true);
    }

    @Override
    public float customScore(int doc, float subQueryScore, float valSrcScore) {
        if (System.currentTimeMillis() > nextRoll) {
            // recompute today's day bucket and the start of the next day
            TimeZone tz = AppConfig.getsConfig().getTimezone();
            Calendar cal = Calendar.getInstance(tz);
            today = PeriodUnit.DAY.dateToBucket(cal.getTimeInMillis(), tz);

            int day = cal.get(Calendar.DAY_OF_MONTH);
            int month = cal.get(Calendar.MONTH);
            int year = cal.get(Calendar.YEAR);

            // Clearing the calendar and setting only year, month and day gives today's local
            // midnight. Adding one day gives the next one, so any time on the 14th sets nextRoll
            // to midnight starting the 15th in tz.
            cal.clear();
            cal.set(year, month, day);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            nextRoll = cal.getTimeInMillis();
        }

        return (subQueryScore * valSrcScore) / today;
    }

    @Override
    public float customScore(int doc, float subQueryScore, float[] valSrcScores) {
        if (valSrcScores.length == 1) {
            return customScore(doc, subQueryScore, valSrcScores[0]);
        }

        if (valSrcScores.length == 0) {
            return customScore(doc, subQueryScore, 1);
        }

        float score = subQueryScore;
        for (int i = 0; i < valSrcScores.length; i++) {
            score = customScore(doc, score, valSrcScores[i]);
        }

        return score;
    }
}
