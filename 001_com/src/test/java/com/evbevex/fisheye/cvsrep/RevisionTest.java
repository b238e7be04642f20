/*
 * Checks how Revision orders dotted revision numbers, finds branch points, and counts the leading
 * parts two revisions share.
 */
package com.evbevex.fisheye.cvsrep;

import org.junit.Test;

import static org.junit.Assert.*;

public class RevisionTest {

    @Test
    public void branchRevisionsSortAfterTheirBranchPoint() {
        Revision branch = new Revision("1.2.2.3");
        assertTrue(new Revision("1.2").compareTo(branch) < 0);
        assertTrue(branch.compareTo(new Revision("1.3")) < 0);
        // 1.9 sorts before 1.10, so the parts compare as numbers, not as text.
        assertTrue(new Revision("1.9").compareTo(new Revision("1.10")) < 0);
        assertEquals(new Revision("1.2"), branch.getBranchPointRevision());
        assertEquals(new Revision("1.3"), new Revision("1.3").getBranchPointRevision());
        assertEquals(3, branch.commonPrefixCount(new Revision("1.2.2.1")));
    }
}
