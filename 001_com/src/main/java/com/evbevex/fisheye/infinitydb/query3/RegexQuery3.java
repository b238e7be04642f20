/*
 * Answers a pattern query in two levels. UniqueStringTable.visit hands each string id and string
 * of the table to a visitor. For every string the pattern matches whole, the visitor reads all ids
 * filed under (index, string id) into one shared bitset. The visitor cannot throw IOException, so
 * it stores a read failure in failure and stops the visit by returning false; once the visit ends,
 * that failure is thrown as a DbException. Ids from several matching strings merge, and an id seen
 * twice is set once.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.BitSetItemSpace;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.fisheye.lucene.LuceneConnection;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.bitset.SegmentedIntSet;
import com.evbevex.fisheye.util.bitset.SortedIntSet;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Matches the ids filed in an index, as (index, string id, id), under every string of a string
 * table that the pattern matches whole.
 */
public class RegexQuery3 extends Query3 {
    private final _EntityClass stringTable;
    private final _EntityClass index;
    private final Pattern pattern;

    public RegexQuery3(_EntityClass stringTable, _EntityClass index, Pattern pattern) {
        this.stringTable = stringTable;
        this.index = index;
        this.pattern = pattern;
    }

    public _ItemSpace asItemSpace(final _ItemSpace db, LuceneConnection conn) throws DbException {
        final SortedIntSet ids = new SegmentedIntSet();
        // The one-element array lets the anonymous visitor hand a failure back to the enclosing
        // method.
        final IOException[] failure = new IOException[1];
        try {
            UniqueStringTable.visit(db, stringTable, new UniqueStringTable.Visitor() {
                public boolean visit(long strid, CharSequence str) {
                    // matches() requires the whole string to match; returning true moves on to the
                    // next string.
                    if (!pattern.matcher(str).matches()) return true;
                    _Cu cu = _Cu.alloc().append(index).append(strid);
                    int pl = cu.length();
                    try {
                        while (db.next(cu, pl)) {
                            ids.set((int) cu.longAt(pl));
                        }
                    } catch (IOException e) {
                        failure[0] = e;
                        return false;
                    } finally {
                        cu.dispose();
                    }
                    return true;
                }
            }, -1);
        } catch (IOException e) {
            throw new DbException(e);
        }
        // This check runs after visit has returned normally, so a failure that stopped the visitor
        // still ends in an exception and not in a partial result.
        if (failure[0] != null) throw new DbException(failure[0]);
        return new BitSetItemSpace(ids);
    }

    public String toString() {
        return "Regex[" + stringTable + " /" + pattern + "/ " + index + "]";
    }
}
