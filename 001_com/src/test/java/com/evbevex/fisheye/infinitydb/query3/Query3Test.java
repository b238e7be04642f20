/*
 * Fills a new database in setUp with five revisions and checks that each Query3 subtype, turned
 * into an item space by asItemSpace, yields the expected revision ids. Each revision's author,
 * date and job name is filed as an entity class, then a value, then the revision id, and the mark
 * is written through a boolean inversion. Revision 5 alone also has a head entry. The ids helper
 * drains the item space a query returns and reads the first long of each item, so every assertion
 * is a list of revision ids in the order the space gives them.
 */
package com.evbevex.fisheye.infinitydb.query3;

import com.evbevex.fisheye.infinitydb.EavEntityCu;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.infinitydb.InfinityDbUtil;
import com.evbevex.fisheye.infinitydb.UniqueStringTable;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._Inversion;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Revisions 1..5: authors, dates, a marker flag and job names filed the way the caches file them.
 */
public class Query3Test {
    private static final _EntityClass REV = new _EntityClass(10);
    private static final _EntityClass E_AUTHOR = new _EntityClass(20);
    private static final _EntityClass E_DATE = new _EntityClass(22);
    private static final _EntityClass E_HEAD = new _EntityClass(25);
    private static final _EntityClass E_MARK = new _EntityClass(30);
    private static final _EntityClass NAMES = new _EntityClass(31);
    private static final _EntityClass E_JOB = new _EntityClass(32);
    private static final _Attribute A_AUTHOR = new _Attribute(1);
    private static final _Attribute A_MARK = new _Attribute(2);
    private static final _Attribute A_REVID = new _Attribute(3);
    /**
     * The inversion that updateBooleanInversion writes through; the term queries on E_MARK pass
     * A_REVID to read the revision ids back from it.
     */
    private static final _Inversion INV_MARK = new _Inversion(new _EntityClass(1), REV, A_MARK, E_MARK, A_REVID);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private _ItemSpace db;

    @Before
    public void setUp() throws Exception {
        File f = new File(tmp.getRoot(), "data.bin");
        InfinityDbUtil.createIfNeccessary(f);
        InfinityDbHandle dbh = new InfinityDbHandle(f, 0);
        db = dbh.get();
        // Both arrays are read at revid - 1, so "ann" owns revisions 1, 3 and 5, and date 200
        // belongs to revisions 2 and 3.
        String[] authors = {"ann", "bob", "ann", "cy", "ann"};
        long[] dates = {100, 200, 200, 300, 400};
        UniqueStringTable names = new UniqueStringTable(dbh, NAMES);
        for (int revid = 1; revid <= 5; revid++) {
            EavEntityCu ecu = new EavEntityCu(db, REV, revid);
            ecu.updateString(A_AUTHOR, authors[revid - 1]);
            // Odd revisions 1, 3 and 5 are marked true here. Revision 5 is set to false after the
            // loop, so the true set ends as 1 and 3 and the false set as 2, 4 and 5.
            ecu.updateBooleanInversion(INV_MARK, revid % 2 == 1);
            db.insert(_Cu.alloc().append(E_AUTHOR).append(authors[revid - 1]).append(revid));
            db.insert(_Cu.alloc().append(E_DATE).append(dates[revid - 1]).append(revid));
            // Revisions 1 and 2 get JOB-1 and JOB-2 and revisions 3 to 5 get FIX-3 to FIX-5. The
            // id the names table returns, not the text, is what goes into E_JOB.
            long job = names.add(revid < 3 ? "JOB-" + revid : "FIX-" + revid);
            db.insert(_Cu.alloc().append(E_JOB).append(job).append(revid));
        }
        // The head entry has no value part before the revision id, which is why its term query
        // further down passes an empty _Cu as the value.
        db.insert(_Cu.alloc().append(E_HEAD).append(5));
        // a revision that is marked, then unmarked, leaves no marker behind
        new EavEntityCu(db, REV, 5).updateBooleanInversion(INV_MARK, false);
    }

    private List<Long> ids(Query3 q) throws Exception {
        _ItemSpace s = q.asItemSpace(db, null);
        List<Long> result = new ArrayList<Long>();
        _Cu cu = _Cu.alloc();
        while (s.next(cu)) {
            result.add(cu.longAt(0));
        }
        return result;
    }

    @Test
    public void termQueriesMatchOneValue() throws Exception {
        assertEquals(Arrays.asList(1L, 3L, 5L), ids(new TermQuery3(E_AUTHOR, "ann", null)));
        assertEquals(Arrays.asList(2L, 3L), ids(new TermQuery3(E_DATE, 200, null)));
        assertEquals(Arrays.asList(1L, 3L), ids(new TermQuery3(E_MARK, true, A_REVID)));
        assertEquals(Arrays.asList(5L), ids(new TermQuery3(E_HEAD, _Cu.alloc(), null)));
        // "an" is a prefix of "ann" but matches nothing, so a term compares the whole value.
        assertEquals(Arrays.<Long>asList(), ids(new TermQuery3(E_AUTHOR, "an", null)));
    }

    @Test
    public void andQueryIntersectsItsClauses() throws Exception {
        AndQuery3 and = new AndQuery3();
        and.addClause(new TermQuery3(E_AUTHOR, "ann", null));
        and.addClause(new TermQuery3(E_MARK, false, A_REVID));
        // Author ann gives 1, 3 and 5, mark false gives 2, 4 and 5, and only 5 is in both.
        assertEquals(Arrays.asList(5L), ids(and));
        and.addClause(new TermQuery3(E_DATE, 100, null));
        // Revision 1 alone has date 100 and it is not in the earlier intersection. A clause added
        // after a run still applies when the same query object runs again.
        assertEquals(Arrays.<Long>asList(), ids(and));
    }

    @Test
    public void longRangeQueryHonoursItsBounds() throws Exception {
        assertEquals(Arrays.asList(2L, 3L, 4L), ids(new AnyLongRangeQuery3(E_DATE, 200, true, 300, true)));
        // Both ends are exclusive here, so dates 200 and 400 drop out and only 300, revision 4, is
        // left.
        assertEquals(Arrays.asList(4L), ids(new AnyLongRangeQuery3(E_DATE, 200, false, 400, false)));
        assertEquals(Arrays.<Long>asList(), ids(new AnyLongRangeQuery3(E_DATE, 401, true, 900, true)));
    }

    @Test
    public void entityRangeQueryFindsEntitiesAfterStart() throws Exception {
        // appendInfinity after 3 makes the start sort after every key that begins with 3, so
        // revision 3 itself is excluded.
        _Cu start = _Cu.alloc().append(3).appendInfinity();
        assertEquals(Arrays.asList(4L, 5L), ids(new EntityRangeQuery3(REV, start, null)));
        // The start 2 is included and the end 4 is not, giving 2 and 3.
        assertEquals(Arrays.asList(2L, 3L), ids(new EntityRangeQuery3(REV, _Cu.alloc().append(2), _Cu.alloc().append(4))));
    }

    @Test
    public void regexQueryMatchesWholeNames() throws Exception {
        // The pattern must match the whole name: "FIX" finds nothing even though FIX-3 to FIX-5
        // begin with it.
        assertEquals(Arrays.asList(1L, 2L), ids(new RegexQuery3(NAMES, E_JOB, Pattern.compile("JOB-.*"))));
        assertEquals(Arrays.asList(4L), ids(new RegexQuery3(NAMES, E_JOB, Pattern.compile("FIX-4"))));
        assertEquals(Arrays.<Long>asList(), ids(new RegexQuery3(NAMES, E_JOB, Pattern.compile("FIX"))));
    }
}
