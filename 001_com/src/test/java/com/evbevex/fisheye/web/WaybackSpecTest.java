/*
 * Checks that wayback settings (branch and author) are read from the tilde command segment of a
 * URL path, turned back into a URL command and a command string, and compare equal after a round
 * trip. It also checks how a command string splits into a command word and named parameters, and
 * that values are URL-encoded in links.
 */
package com.evbevex.fisheye.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WaybackSpecTest {
    @Test
    public void commandStringRoundTripsThroughUrl() {
        // The segment after /~ holds comma-separated key=value pairs, and the repository name is
        // the path part that follows it.
        FishEyePathInfo pi = new FishEyePathInfo("/~br=B1,author=fred/rep/src/a.c");
        assertEquals("rep", pi.getRepname());
        WaybackSpec wb = WaybackSpec.fromPathInfo(pi);
        assertEquals("B1", wb.getBranch());
        assertEquals("fred", wb.getAuthor());
        assertEquals("/~br=B1,author=fred", wb.getUrlCommand());
        assertEquals(wb, WaybackSpec.fromCommandString(wb.toCommandString()));
    }

    @Test
    public void commandWordAndBareParams() {
        CommandString cs = new CommandString("rss,feedspan=2w,norecurse");
        assertEquals("rss", cs.getCommandWord());
        assertEquals("2w", cs.getCommandParam("feedspan"));
        // A bare parameter with no = reads back as the empty string, and an absent one reads back
        // as null. A string with neither br nor author is expected to give no wayback spec at all.
        assertEquals("", cs.getCommandParam("norecurse"));
        assertNull(cs.getCommandParam("br"));
        assertNull(WaybackSpec.fromCommandString(cs));
        assertEquals("", new WaybackSpec().getUrlCommand());
    }

    @Test
    public void valuesAreUrlEncodedInLinks() {
        WaybackSpec wb = new WaybackSpec();
        wb.setBranch("rel 1");
        // The space becomes %20 in the link, and a branch that is only blanks reads back as unset.
        assertEquals("/~br=rel%201", wb.getUrlCommand());
        wb.setBranch("  ");
        assertNull(wb.getBranch());
    }
}
