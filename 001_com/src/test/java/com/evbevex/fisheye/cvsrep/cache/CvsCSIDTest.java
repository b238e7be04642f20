/*
 * Checks that CvsCSID's text form, branch:author:timestamp with an optional "_count" suffix, round
 * trips through parse. parse gives null when a part is missing, when the timestamp is short or out
 * of range, or when the count is not a number.
 */
package com.evbevex.fisheye.cvsrep.cache;

import org.junit.Test;

import static org.junit.Assert.*;

public class CvsCSIDTest {

    @Test
    public void idsRoundTripThroughTheirText() {
        CvsCSID id = new CvsCSID("MAIN", "ann", 1136214245123L, 0);
        // With count 0 no suffix is written, and the timestamp keeps whole seconds only.
        assertEquals("MAIN:ann:20060102150405", id.toString());
        assertEquals(id, CvsCSID.parse(id.toString()));
        CvsCSID second = CvsCSID.parse("MAIN:ann:20060102150405_2");
        assertEquals("ann", second.getAuthor());
        assertEquals(2, second.getCount());
        // The 123 milliseconds of the first id do not survive the text form.
        assertEquals(1136214245000L, second.getDate());
        // id sorts before second even though its stored time is 123 ms later, so the order does
        // not depend on the raw millisecond value alone.
        assertTrue(id.compareTo(second) < 0);
    }

    @Test
    public void badTextGivesNull() {
        assertNull(CvsCSID.parse("MAIN:ann"));
        assertNull(CvsCSID.parse("MAIN:ann:2006"));
        assertNull(CvsCSID.parse("MAIN:ann:20061302150405"));
        assertNull(CvsCSID.parse("MAIN:ann:20060102150405_x"));
    }
}
