/*
 * Checks three things about syntax definitions. A definition read from the shipped Java file
 * splits source into typed keyword, comment and string regions. A Linker built from two
 * definitions adds link regions only inside the regions it is handed. Parse reports bad input in
 * the caller's error list and still returns a definition. The typed helper turns a region list
 * into one list of type and text pairs that compares as a single string.
 */
package com.evbevex.fisheye.syntax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SyntaxDefinitionTest {

    /**
     * Renders each region as its type property, a colon and the text between its start and end, so
     * the regions must have been computed from this same text.
     */
    private static List<String> typed(String text, RegionList regions) {
        List<String> out = new ArrayList<String>();
        for (Region r : regions) {
            out.add(r.getProperty("type") + ":" + text.substring(r.getStart(), r.getEnd()));
        }
        return out;
    }

    @Test
    public void javaFileSplitsIntoKeywordCommentAndStringRegions() throws Exception {
        List<String> errors = new ArrayList<String>();
        SyntaxDefinition java = SyntaxDefinition.parse(new FileReader("src/main/home/syntax/java.def"), errors);
        assertTrue(errors.toString(), errors.isEmpty());
        assertEquals("java", java.getName());
        // The input holds two traps: the // inside the string literal must stay part of the string
        // region, and the identifier classic must not yield a class keyword. Identifiers, types
        // such as String and punctuation get no region at all, which is why only six regions are
        // expected.
        String src = "/* see FE-12 */\npublic class A { String s = \"// not a comment\"; int classic; } // end\n";
        List<String> regions = typed(src, java.getRegions(src));
        assertEquals("[comment:/* see FE-12 */, keyword:public, keyword:class, string:\"// not a comment\", keyword:int, comment:// end]",
                regions.toString());
    }

    @Test
    public void linkerTurnsMatchingWordsIntoLinksOnlyWhereLinksAreLookedFor() throws Exception {
        // as RepositoryConfig.parseCommentFormatter writes a simple linker pattern
        String def = "syntaxdef commentparser {\n/([A-Z]+-[0-9]+)/ : { region {\nhref=\"http://issues/browse/${1}\";\n"
                + "type=bugid;\nbugid=\"${0}\";\n}}\n}\n";
        List<String> errors = new ArrayList<String>();
        // Each run of capitals, a hyphen and digits becomes a bugid region whose href substitutes
        // capture group 1 and whose bugid property holds the whole match.
        SyntaxDefinition issues = SyntaxDefinition.parse(new StringReader(def), errors);
        assertTrue(errors.toString(), errors.isEmpty());
        Linker linker = new Linker();
        linker.addHighlighter(issues);
        linker.addHighlighter(SyntaxDefinition.parse(new FileReader("src/main/home/syntax/url.def"), errors));

        String text = "Fixes FE-12, see http://example.org/x. Not XX-1";
        // Pass-through regions cover only the first 38 characters, which end just after the full
        // stop that follows the URL. The later XX-1, which the issue pattern would match, lies
        // outside them, and the expected total of three regions shows that no link is made there.
        RegionList regions = SyntaxDefinition.PASS_THRU.getRegions(text.substring(0, 38));
        linker.insertLinks(text, regions);
        Region link = regions.get(1);
        assertEquals("FE-12", text.substring(link.getStart(), link.getEnd()));
        assertEquals("http://issues/browse/FE-12", link.getProperty("href"));
        assertEquals("bugid", link.getProperty("type"));
        // The expected href ends before the full stop, so the URL definition must leave trailing
        // punctuation out of the link.
        assertEquals("http://example.org/x", regions.get(2).getProperty("href"));
        assertEquals(3, regions.size());
    }

    @Test
    public void parseReportsErrors() {
        List<String> errors = new ArrayList<String>();
        SyntaxDefinition sd = SyntaxDefinition.parse(new StringReader("syntaxdef x {\n /a(/ : ;\n}"), errors);
        assertNotNull(sd);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).startsWith("line 2: bad regular expression"));
        errors.clear();
        // The region refers to group 2, which the pattern a lacks, and that must also produce an
        // error.
        SyntaxDefinition.parse(new StringReader("syntaxdef x { /a/ : { region ${2} { type=k; } } }"), errors);
        assertFalse(errors.isEmpty());
    }
}
