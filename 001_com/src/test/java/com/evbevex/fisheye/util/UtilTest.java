/*
 * Unit checks for the text and value helpers: Ant-style path globbing, duration parsing and
 * comparison, ISO 8601 formatting and parsing, ${name} substitution from properties, and assorted
 * StringUtil routines. Each test builds its inputs inline and shares no state or setup with the
 * others.
 */
package com.evbevex.fisheye.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Properties;
import org.junit.Test;

public class UtilTest {

    @Test
    public void antGlobMatchesLikeAnt() {
        // ** spans any number of folders, none included, and a leading slash on the path is
        // accepted; the .txt case shows the match is anchored at the end.
        AntGlob jar = new AntGlob("**/*.jar");
        assertTrue(jar.matches("lib/a.jar"));
        assertTrue(jar.matches("/a.jar"));
        assertFalse(jar.matches("lib/a.jar.txt"));
        // A pattern without a leading slash may match below any folder, but a single * never
        // crosses a slash, so src/sub is refused.
        assertTrue(new AntGlob("src/*.java").matches("/proj/src/Foo.java"));
        assertFalse(new AntGlob("src/*.java").matches("src/sub/Foo.java"));
        assertTrue(new AntGlob("src/**/Foo.java").matches("src/a/b/Foo.java"));
        // A trailing slash takes everything below the folder, and a leading slash anchors it at
        // the root, so the same folder deeper down does not match.
        assertTrue(new AntGlob("/trunk/").matches("trunk/x/y"));
        assertFalse(new AntGlob("/trunk/").matches("branches/trunk/x"));
        assertTrue(new AntGlob("F?o.java").matches("Foo.java"));
        // Matching is case sensitive unless the second constructor argument is false.
        assertFalse(new AntGlob("*.JAVA").matches("Foo.java"));
        assertTrue(new AntGlob("*.JAVA", false).matches("Foo.java"));
        assertTrue(AntGlob.containsWildcards("a?") && !AntGlob.containsWildcards("a/b"));
    }

    @Test
    public void intervalParsesAndCompares() {
        // Units may be spelt out or abbreviated, with or without a space, in any case and with
        // surrounding blanks; 2h gives 2 × 3600 × 1000 = 7,200,000 ms.
        assertEquals(3 * 60 * 1000L, new Interval("3 minutes").getValueInMillis());
        assertEquals(2 * 3600 * 1000L, new Interval("2h").getValueInMillis());
        assertEquals(86400 * 1000L, new Interval(" 1 Day ").getValueInMillis());
        assertEquals("1 day", new Interval(1L, Interval.DAYS).toString());
        // compareTo goes by length of time, so 60 seconds and 1m compare equal despite their
        // different units.
        assertTrue(new Interval(1L, Interval.MINUTES).compareTo(new Interval("30s")) > 0);
        assertEquals(0, new Interval("60 seconds").compareTo(new Interval("1m")));
        // An empty string, a number-less unit, an unknown unit, a negative count and null must
        // each throw NumberFormatException; fail runs only when none is thrown.
        for (String bad : Arrays.asList("", "minutes", "5 fortnights", "-1 day", null)) {
            try {
                new Interval(bad);
                fail(bad);
            } catch (NumberFormatException expected) {
            }
        }
    }

    @Test
    public void iso8601RoundTripsAndReadsOtherForms() throws Exception {
        long t = 1234567890123L;
        // toIsoDate keeps milliseconds, but the XML-RPC form drops them, so 1234567890123 comes
        // back as 1234567890000.
        assertEquals(t, ISO8601DateHelper.parse(ISO8601DateHelper.toIsoDate(t)).getTime());
        assertEquals(t / 1000 * 1000, ISO8601DateHelper.parse(ISO8601DateHelper.toXmlRpcDate(t)).getTime());
        assertEquals("2009-02-13T23:31:30.123Z", ISO8601DateHelper.toIsoDate(t));
        // svn dates carry microseconds; offsets move the instant
        assertEquals(ISO8601DateHelper.parse("2009-02-13T23:31:30.123Z"), ISO8601DateHelper.parse("2009-02-13T23:31:30.123456Z"));
        // An offset of +01:00 is subtracted, so a time one hour later at that offset is the same
        // instant as the UTC form.
        assertEquals(ISO8601DateHelper.parse("2009-02-13T22:31:30Z"), ISO8601DateHelper.parse("2009-02-13T23:31:30+01:00"));
        // Parsing checks ranges as well as shape: month 13 and a 30th of February throw like free
        // text does.
        for (String bad : Arrays.asList("yesterday", "2009-13-01", "2009-02-30T10:00:00Z")) {
            try {
                ISO8601DateHelper.parse(bad);
                fail(bad);
            } catch (ISO8601DateHelper.InvalidDateException expected) {
            }
        }
    }

    @Test
    public void variableSubstituterReplacesKnownRefs() {
        // Every ${name} found in the properties is replaced wherever it occurs; unknown names and
        // an unclosed ${ are left as written.
        Properties p = new Properties();
        p.setProperty("fisheye.inst", "/opt/fe");
        assertEquals("jdbc:hsqldb:file:/opt/fe/var/data/crudb/crucible",
                VariableSubstituter.substituteRefs("jdbc:hsqldb:file:${fisheye.inst}/var/data/crudb/crucible", p));
        assertEquals("/opt/fe/${other}/opt/fe", VariableSubstituter.substituteRefs("${fisheye.inst}/${other}${fisheye.inst}", p));
        assertEquals("${unclosed", VariableSubstituter.substituteRefs("${unclosed", p));
    }

    @Test
    public void stringUtilTransformsText() throws Exception {
        assertEquals("a\\/b\\/c", StringUtil.replace("a/b/c", "/", "\\/"));
        assertEquals("x", StringUtil.replace("x", "/", "\\/"));
        StringBuffer b = new StringBuffer();
        // pad appends the number left-filled with zeros to the width, so 1234 at width 6 gives
        // 001234.
        StringUtil.pad(b, 1234, 6);
        assertEquals("001234", b.toString());
        // parseLineNumber yields the end of the last range: 12-30 gives 30 and 3,7-9 gives 9.
        assertEquals(30, StringUtil.parseLineNumber("12-30").intValue());
        assertEquals(9, StringUtil.parseLineNumber("3,7-9").intValue());
        // firstLineOf skips leading blank lines and trims the first line with text; over the limit
        // it cuts so that the text plus ... fits, so a limit of 8 gives five characters and the
        // ellipsis.
        assertEquals("Fix the thing", StringUtil.firstLineOf("\n  Fix the thing  \nmore", 40, false, true, true));
        assertEquals("Fix t...", StringUtil.firstLineOf("Fix the thing", 8, false, true, true));
        assertEquals("a, b", StringUtil.join(Arrays.asList("a", "b"), ", "));
        // The char-sequence helpers agree with String: the hash equals String.hashCode of the same
        // characters, and equal returns false for null instead of throwing.
        assertEquals("abc".hashCode(), StringUtil.stringHashCode(new StringBuilder("abc")));
        assertTrue(StringUtil.equal(new StringBuilder("ab"), "ab") && !StringUtil.equal(null, "ab"));
    }
}
