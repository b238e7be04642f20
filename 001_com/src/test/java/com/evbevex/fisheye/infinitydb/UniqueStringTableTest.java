package com.evbevex.fisheye.infinitydb;

import com.evbevex.obfuscate.idbkexg52._EntityClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class UniqueStringTableTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void idsStayStableAcrossReopen() throws Exception {
        File f = new File(tmp.getRoot(), "data.bin");
        InfinityDbUtil.createIfNeccessary(f);
        InfinityDbHandle dbh = new InfinityDbHandle(f, 0);
        UniqueStringTable t = new UniqueStringTable(dbh, new _EntityClass(40));
        UniqueStringTable other = new UniqueStringTable(dbh, new _EntityClass(41));
        assertEquals(-1, t.getLastId());
        assertEquals(0, t.add("trunk/a.txt"));
        assertEquals(1, t.add("b\u0000\u0001c"));
        assertEquals(0, t.add("trunk/a.txt"));
        assertEquals(0, other.add("elsewhere"));
        dbh.commit();
        dbh.close();

        t = new UniqueStringTable(dbh, new _EntityClass(40));
        assertEquals(1, t.find("b\u0000\u0001c"));
        assertEquals("b\u0000\u0001c", t.get(1));
        assertEquals(-1, t.find("elsewhere"));
        assertNull(t.get(5));
        assertEquals(2, t.add("new"));
        assertEquals(2, t.getLastId());

        final List<String> seen = new ArrayList<String>();
        t.visit(new UniqueStringTable.Visitor() {
            public boolean visit(long id, CharSequence str) {
                seen.add(id + "=" + str);
                return true;
            }
        }, 0);
        assertEquals(2, seen.size());
        assertEquals("2=new", seen.get(1));
    }
}
