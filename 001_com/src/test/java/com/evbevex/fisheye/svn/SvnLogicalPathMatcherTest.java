/*
 * Checks how SvnLogicalPathMatcher maps repository paths to trunks, branches and tags, using regex
 * rules parsed from an XML fragment. When a path lies under a matched root, the matcher gives it a
 * container id and a name, and builds a logical path that drops the trunk, branch or tag segment.
 * A path that matches no rule passes through unchanged. The tests also check that matchers compare
 * equal by their rules and that a bad regex raises ConfigException.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.SvnSymbolicType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SvnLogicalPathMatcherTest {

    private static SvnSymbolicType symbolic(String rules) throws Exception {
        // The rules are wrapped in an xml-fragment that declares the c: prefix, so the generated
        // SvnSymbolicType factory can parse the bare rule elements.
        return SvnSymbolicType.Factory.parse("<xml-fragment xmlns:c=\"http://www.evbevex.com/fisheye/config-1\">" + rules + "</xml-fragment>");
    }

    /**
     * The name and logical attributes refer back to regex groups. Trace
     * "proj/branches/b1/src/A.java": group 1 is "proj" and group 2 is "b1", so the branch is b1
     * and the logical path is "proj" plus the tail "src/A.java". The tag rule writes its group as
     * ${2} instead of \2.
     */
    private static final String RULES = "<c:trunk regex=\"([^/]+)/trunk\" name=\"MAIN\" logical=\"\\1\"/>"
            + "<c:branch regex=\"([^/]+)/branches/([^/]+)\" name=\"\\2\" logical=\"\\1\"/>"
            + "<c:tag regex=\"([^/]+)/tags/([^/]+)\" name=\"${2}\" logical=\"\\1\"/>";

    @Test
    public void pathsMapToTrunkBranchesAndTags() throws Exception {
        SvnLogicalPathMatcher m = new SvnLogicalPathMatcher(symbolic(RULES));
        Path trunkFile = new Path("proj/trunk/src/A.java");
        // The container id takes the form "trunk:" followed by the trunk's name.
        assertEquals("trunk:MAIN", m.getContainerId(trunkFile));
        assertEquals("MAIN", m.getTrunk(trunkFile));
        assertEquals(new Path("proj/src/A.java"), m.getLogicalPath(trunkFile));
        assertEquals(new Path("src/A.java"), m.getLogicalTail(trunkFile));

        Path branchFile = new Path("proj/branches/b1/src/A.java");
        assertEquals("b1", m.getBranch(branchFile));
        assertNull(m.getTrunk(branchFile));
        assertEquals(new Path("proj/src/A.java"), m.getLogicalPath(branchFile));

        Path tagFile = new Path("proj/tags/REL_1/src/A.java");
        assertTrue(m.isTag(tagFile));
        assertEquals("REL_1", m.getTag(tagFile));
        // The tag root is just the matched prefix, without the tail that follows it.
        assertEquals(new Path("proj/tags/REL_1"), m.getTagRoot(tagFile));

        // a rule matches whole path components only
        Path other = new Path("proj/trunkish/A.java");
        // "trunkish" would satisfy the regex as a substring, yet no rule matches it. The result is
        // an empty container id, a null tail and the path returned as given.
        assertEquals("", m.getContainerId(other));
        assertNull(m.getLogicalTail(other));
        assertEquals(other, m.getLogicalPath(other));
        assertFalse(m.isTag(other));
    }

    @Test
    public void matchersCompareByTheirRulesAndRejectBadRegexes() throws Exception {
        assertEquals(new SvnLogicalPathMatcher(symbolic(RULES)), new SvnLogicalPathMatcher(symbolic(RULES)));
        // A null symbolic config gives a matcher with no rules, and it does not equal a matcher
        // built from RULES.
        assertFalse(new SvnLogicalPathMatcher(symbolic(RULES)).equals(new SvnLogicalPathMatcher(null)));
        try {
            // "(trunk" has an unclosed group, so compiling the regex fails during construction.
            new SvnLogicalPathMatcher(symbolic("<c:trunk regex=\"(trunk\"/>"));
            fail();
        } catch (ConfigException expected) {
        }
    }
}
