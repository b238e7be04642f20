/*
 * Collects into a bitset the ids filed under an index whose long value lies between min and max,
 * with each end inclusive or exclusive as set. asItemSpace walks the items after the index prefix,
 * starting at min, stops at the first value beyond max, and wraps the ids it collected in a
 * BitSetItemSpace.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;

/**
 * Matches the ids filed under any long value of an index within a range: items (index, value, id).
 */
public class AnyLongRangeQuery3 extends Query3 {
    private final _EntityClass index;
    private final long min;
    private final boolean minInclusive;
    private final long max;
    private final boolean maxInclusive;

    public AnyLongRangeQuery3(_EntityClass index, long min, boolean minInclusive, long max, boolean maxInclusive) {
        this.index = index;
        this.min = min;
        this.minInclusive = minInclusive;
        this.max = max;
        this.maxInclusive = maxInclusive;
    }

    public _ItemSpace asItemSpace(_ItemSpace db, LuceneConnection conn) throws DbException {
        SortedIntSet ids = new SegmentedIntSet();
        _Cu cu = _Cu.alloc().append(index);
        int pl = cu.length();
        cu.append(min);
        // When min is exclusive, infinity is appended after min, so the walk starts past the items
        // filed under min itself.
        if (!minInclusive) cu.appendInfinity();
        try {
            while (db.next(cu, pl)) {
                long v = cu.longAt(pl);
                // The loop stops here instead of skipping the item: with max 10 exclusive, a value
                // of 10 ends it, so no item after it is read.
                if (v > max || (v == max && !maxInclusive)) break;
                // The id is the long after the value, and it is cast to int before it is set.
                ids.set((int) cu.longAt(cu.skipLong(pl)));
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            // The cursor is disposed on every path, a failed read included.
            cu.dispose();
        }
        return new BitSetItemSpace(ids);
    }

    public String toString() {
        return "Range[" + index + (minInclusive ? " [" : " (") + min + "," + max + (maxInclusive ? "]" : ")") + "]";
    }
}
