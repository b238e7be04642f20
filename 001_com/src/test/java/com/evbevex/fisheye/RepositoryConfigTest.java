/*
 * Checks two parts of repository configuration. The first is the comment formatter built from a
 * linker config, with simple regex-to-link rules and advanced syntax definitions, and how it marks
 * link regions in text. The second is how a repository's own allow rules combine with those in the
 * repository defaults. For the second, a config file is written to a temporary folder, loaded into
 * RootConfig and handed to RepositoryManager.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.Region;
import com.evbevex.fisheye.syntax.RegionList;
import com.evbevex.fisheye.syntax.SyntaxDefinition;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RepositoryConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void configuredLinkerTurnsMatchingWordsIntoLinks() {
        LinkerType cfg = LinkerType.Factory.newInstance();
        // A linker config with no rules yields the shared pass-through definition itself.
        assertSame(SyntaxDefinition.PASS_THRU, RepositoryConfig.parseCommentFormatter(cfg));
        LinkerSimpleType simple = cfg.addNewSimple();
        simple.setRegex("bug/(\\d+)");
        // ${1} is replaced by the first capture group, and the quotes come through unchanged in
        // the asserted link.
        simple.setHref("http://bugs/show?id=${1}&q=\"x\"");
        cfg.addNewAdvanced().setSyntaxdef("/\\bCR-(\\d+)\\b/ : { region { href=\"http://cr/${1}\"; type=review; } }");

        Linker linker = new Linker();
        linker.addHighlighter(RepositoryConfig.parseCommentFormatter(cfg));
        String text = "fixes bug/42 and CR-7, not bug/x";
        // Starts from the pass-through regions of the text and lets the linker cut out the link
        // regions. bug/x stays unlinked because \d+ needs at least one digit.
        RegionList regions = SyntaxDefinition.PASS_THRU.getRegions(text);
        linker.insertLinks(text, regions);
        assertEquals(3, regions.size());
        Region bug = regions.get(1);
        assertEquals("bug/42", text.substring(bug.getStart(), bug.getEnd()));
        assertEquals("http://bugs/show?id=42&q=\"x\"", bug.getProperty("href"));
        // A simple rule marks its region with type bugid and stores the matched text under a bugid
        // property.
        assertEquals("bugid", bug.getProperty("type"));
        assertEquals("bug/42", bug.getProperty("bugid"));
        assertEquals("http://cr/7", regions.get(2).getProperty("href"));

        simple.setRegex("bug(");
        // An unbalanced parenthesis makes the whole formatter fall back to pass-through, dropping
        // the still valid advanced rule as well.
        assertSame(SyntaxDefinition.PASS_THRU, RepositoryConfig.parseCommentFormatter(cfg));
    }

    @Test
    public void repositoryIncludeTreeIsNotWidenedByTheDefaultsButDefaultExcludesStillApply() throws Exception {
        File config = tmp.newFile("config.xml");
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<repository-defaults><linker/><allow><include tree=\"trunk\"/><exclude pattern=\"**/*.tmp\"/></allow></repository-defaults>"
                + "<repository name=\"rep\"><svn url=\"file:///nonexistent\"/><allow><include tree=\"branches\"/></allow></repository></config>", config);
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        RepositoryManager reps = new RepositoryManager();
        reps.load(cfg.getConfig());

        AllowRules rules = reps.getRepository("rep").getCfg().getAllowRules();
        assertTrue(rules.isAllowed(new Path("branches/b1/a.txt")));
        // The repository's own include replaces the default include, so trunk is not allowed.
        assertFalse(rules.isAllowed(new Path("trunk/a.txt")));
        // The default exclude still applies inside the repository's included tree.
        assertFalse(rules.isAllowed(new Path("branches/b1/notes.tmp")));
    }
}
