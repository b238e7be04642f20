/*
 * Collects the distinct entity ids of one class that fall in an optional range, taking one step
 * per entity instead of one per item. The cursor starts at the class prefix plus start, and last
 * holds the class prefix plus end for comparison. Each step records the id and then jumps past the
 * rest of that entity's items. The ids are returned as a BitSetItemSpace.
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
 * Matches the entities of a class whose items (entity, id, ...) lie from start up to, not
 * including, end; a null bound leaves that side open.
 */
public class EntityRangeQuery3 extends Query3 {
    private final _EntityClass entity;
    private final _Cu start;
    private final _Cu end;

    public EntityRangeQuery3(_EntityClass entity, _Cu start, _Cu end) {
        this.entity = entity;
        this.start = start;
        this.end = end;
    }

    public _ItemSpace asItemSpace(_ItemSpace db, LuceneConnection conn) throws DbException {
        SortedIntSet ids = new SegmentedIntSet();
        _Cu cu = _Cu.alloc().append(entity);
        int pl = cu.length();
        // last carries the same class prefix as the cursor, so the two compare as whole keys; null
        // means there is no upper bound.
        _Cu last = end == null ? null : _Cu.alloc().append(entity).append(end);
        if (start != null) cu.append(start);
        try {
            boolean first = true;
            // The loop ends as soon as move returns a negative value; first is true only for the
            // first call.
            while (db.move(cu, pl, first, true, false) >= 0) {
                first = false;
                // end is exclusive: an item equal to last ends the loop before its id is set.
                if (last != null && cu.compareTo(last) >= 0) break;
                ids.set((int) cu.longAt(pl));
                // skip the rest of this entity's items
                cu.setLength(cu.skipLong(pl));
                cu.appendInfinity();
            }
        } catch (IOException e) {
            throw new DbException(e);
        } finally {
            cu.dispose();
            // last is disposed only when it was allocated, that is, when end was given.
            if (last != null) last.dispose();
        }
        return new BitSetItemSpace(ids);
    }

    public String toString() {
        return "EntityRange[" + entity + " " + start + "-" + end + "]";
    }
}
