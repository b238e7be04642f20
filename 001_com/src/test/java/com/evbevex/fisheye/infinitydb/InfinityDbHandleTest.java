/*
 * Exercises InfinityDbHandle in two ways: attribute values stored through EavEntityCu, and the
 * sort order and prefix-bounded cursor moves of the raw item space. The first test writes,
 * commits, makes one uncommitted write, closes, and reads again to see what was kept. The second
 * inserts items of mixed component types and checks both a full scan and scans bounded by a
 * prefix.
 */
package com.evbevex.fisheye.infinitydb;

import com.evbevex.fisheye.util.MinMaxLongRange;
import com.evbevex.obfuscate.idbkexg52._Attribute;
import com.evbevex.obfuscate.idbkexg52._Cu;
import com.evbevex.obfuscate.idbkexg52._EntityClass;
import com.evbevex.obfuscate.idbkexg52._ItemSpace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class InfinityDbHandleTest {
    /**
     * The entity class and attribute numbers only need to differ from each other within these
     * tests.
     */
    private static final _EntityClass E = new _EntityClass(5);
    private static final _Attribute A_NAME = new _Attribute(1);
    private static final _Attribute A_SIZE = new _Attribute(2);
    private static final _Attribute A_RANGE = new _Attribute(3);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InfinityDbHandle open(File f) throws Exception {
        InfinityDbUtil.createIfNeccessary(f);
        return new InfinityDbHandle(f, 0);
    }

    @Test
    public void entityValuesSurviveCommitAndReopen() throws Exception {
        File f = new File(tmp.getRoot(), "data.bin");
        InfinityDbHandle dbh = open(f);
        // updateString keeps the last value, while addLong collects values, which getLongs later
        // returns in ascending order.
        EavEntityCu ecu = new EavEntityCu(dbh.get(), E, 42);
        ecu.createPK();
        ecu.updateString(A_NAME, "first");
        ecu.updateString(A_NAME, "second");
        ecu.addLong(A_SIZE, 7);
        ecu.addLong(A_SIZE, -3);
        ecu.updateMinMaxLongRange(A_RANGE, new MinMaxLongRange(true, 10, 20));
        dbh.commit();
        // Entity 43 is written after the commit, so closing the handle drops it.
        new EavEntityCu(dbh.get(), E, 43).updateString(A_NAME, "uncommitted");
        dbh.close();
        assertFalse(dbh.isOpen());

        // After close, dbh.get() still gives access to the file, and only the committed writes are
        // there.
        ecu = new EavEntityCu(dbh.get(), E, 42);
        assertTrue(ecu.exists());
        assertEquals("second", ecu.getString(A_NAME, null));
        assertEquals(Arrays.asList(-3L, 7L), new ArrayList<Long>(ecu.getLongs(A_SIZE)));
        assertEquals("[10-20]", ecu.getMinMaxLongRange(A_RANGE, null).toString());
        assertFalse(new EavEntityCu(dbh.get(), E, 43).exists());

        // The delete is not committed, so rollback brings the entity back.
        ecu.deleteEntity();
        assertFalse(ecu.exists());
        dbh.rollback();
        assertTrue(ecu.exists());
    }

    @Test
    public void itemsSortComponentByComponentAcrossTypes() throws Exception {
        InfinityDbHandle dbh = open(new File(tmp.getRoot(), "data.bin"));
        _ItemSpace db = dbh.get();
        // inserted out of order: long < string < entity class < attribute; shorter before longer
        Object[][] items = {{E, "b"}, {"a", 1L}, {-5L}, {"a"}, {A_NAME}, {"ab"}, {3L, "x"}, {3L}, {Long.MIN_VALUE}, {true}, {false}};
        for (Object[] item : items) {
            db.insert(cu(item));
        }
        List<String> order = new ArrayList<String>();
        _Cu c = _Cu.alloc();
        // Starting from an empty cursor, next walks every item in sorted order.
        while (db.next(c)) {
            order.add(c.toString());
        }
        assertEquals(Arrays.asList("[false]", "[true]", "[" + Long.MIN_VALUE + "]", "[-5]", "[3]", "[3 \"x\"]",
                "[\"a\"]", "[\"a\" 1]", "[\"ab\"]", "[E5 \"b\"]", "[A1]"), order);

        // range scan under a prefix, both ways, stays inside the prefix
        c = cu(new Object[]{"a"});
        // The second argument is a prefix length in the cursor's own units; in these calls the
        // string "a" spans 3 and the long 3 spans 5.
        assertTrue(db.first(c, c.length()));
        assertEquals("[\"a\"]", c.toString());
        assertTrue(db.next(c, 2 + 1));
        assertEquals("[\"a\" 1]", c.toString());
        // "ab" comes next overall but lies outside the "a" prefix, so next fails.
        assertFalse(db.next(c, 3));
        c = cu(new Object[]{3L});
        assertTrue(db.last(c, c.length()));
        assertEquals("[3 \"x\"]", c.toString());
        // prev inside the prefix of 3 reaches [3], and a second prev finds nothing more.
        assertTrue(db.prev(c, 5));
        assertFalse(db.prev(c, 5));

        c = cu(new Object[]{3L, "y"});
        // update with prefix length 5 replaces everything under [3], so [3] and [3 "x"] are both
        // gone and only [3 "y"] remains.
        db.update(c, 5);
        c = cu(new Object[]{3L});
        assertTrue(db.first(c, 5));
        assertEquals("[3 \"y\"]", c.toString());
        assertFalse(db.next(c, 5));
    }

    /**
     * Builds a cursor from parts by their runtime type; any part that is not a Long, String,
     * Boolean or _EntityClass is cast to _Attribute.
     */
    private static _Cu cu(Object[] parts) {
        _Cu c = _Cu.alloc();
        for (Object o : parts) {
            if (o instanceof Long) c.append((Long) o);
            else if (o instanceof String) c.append((String) o);
            else if (o instanceof Boolean) c.append((Boolean) o);
            else if (o instanceof _EntityClass) c.append((_EntityClass) o);
            else c.append((_Attribute) o);
        }
        return c;
    }
}
