package com.evbevex.fisheye;

import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class RepositoryConfigTest {

    @Test
    public void configuredLinkerTurnsMatchingWordsIntoLinks() {
        LinkerType cfg = LinkerType.Factory.newInstance();
        assertSame(SyntaxDefinition.PASS_THRU, RepositoryConfig.parseCommentFormatter(cfg));
        LinkerSimpleType simple = cfg.addNewSimple();
        simple.setRegex("bug/(\\d+)");
        simple.setHref("http://bugs/show?id=${1}&q=\"x\"");
        cfg.addNewAdvanced().setSyntaxdef("/\\bCR-(\\d+)\\b/ : { region { href=\"http://cr/${1}\"; type=review; } }");

        Linker linker = new Linker();
        linker.addHighlighter(RepositoryConfig.parseCommentFormatter(cfg));
        String text = "fixes bug/42 and CR-7, not bug/x";
        RegionList regions = SyntaxDefinition.PASS_THRU.getRegions(text);
        linker.insertLinks(text, regions);
        assertEquals(3, regions.size());
        Region bug = regions.get(1);
        assertEquals("bug/42", text.substring(bug.getStart(), bug.getEnd()));
        assertEquals("http://bugs/show?id=42&q=\"x\"", bug.getProperty("href"));
        assertEquals("bugid", bug.getProperty("type"));
        assertEquals("bug/42", bug.getProperty("bugid"));
        assertEquals("http://cr/7", regions.get(2).getProperty("href"));

        simple.setRegex("bug(");
        assertSame(SyntaxDefinition.PASS_THRU, RepositoryConfig.parseCommentFormatter(cfg));
    }
}
