/*
 * Matches revisions whose date lies between two bounds, which are set through setters after
 * construction. QueryBuilder receives the clause through visitDateRangeClause.
 */
package com.evbevex.fisheye.search.query;

import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.search.QueryBuilder;

import java.io.IOException;

/**
 * "date in [min, max)": either bound may be left open (unset), each inclusive unless set otherwise.
 */
public class DateRangeClause extends Clause {
    /**
     * Unset bounds stay at Long.MIN_VALUE and Long.MAX_VALUE. With both inclusive flags true, the
     * default, an untouched range accepts every date.
     */
    private long min = Long.MIN_VALUE;
    private long max = Long.MAX_VALUE;
    private boolean minInclusive = true;
    private boolean maxInclusive = true;

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    public void setMinInclusive(boolean minInclusive) {
        this.minInclusive = minInclusive;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public void setMaxInclusive(boolean maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    public void accept(QueryBuilder qb) throws IOException {
        qb.visitDateRangeClause(this);
    }

    public boolean matches(FileRevision rev, BaseQueryEvaluator ev) throws IOException, DbException {
        long d = rev.getDate();
        // Each side picks its comparison from its own flag. With min 1000 exclusive and max 2000
        // inclusive, 1001 and 2000 are accepted but 1000 is rejected.
        return (minInclusive ? d >= min : d > min) && (maxInclusive ? d <= max : d < max);
    }

    void toString(StringBuffer buf) {
        buf.append("date in ").append(minInclusive ? '[' : '(');
        // dateString clamps each bound to its own limits, so an open bound still prints as a date.
        buf.append(dateString(min)).append(", ");
        buf.append(dateString(max)).append(maxInclusive ? ']' : ')');
    }
}
