/*
 * Parses one RCS file through RcsFileHistoryFactory and checks revision metadata and rebuilt
 * texts. The file has two trunk revisions, one branch revision, a tag and a branch symbol.
 * Metadata comes from the history's revisions. Texts come from the ChangeTree, which needs
 * initFileStream before any getRevisionReader call and closeFileStream afterwards.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.Path;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RCSParserTest {
    private static final String RCS =
            "head\t1.2;\naccess;\nsymbols\n\tREL_1:1.1\n\tFIX:1.1.0.2;\nlocks; strict;\ncomment\t@# @;\n\n\n"
            + "1.2\ndate\t2026.01.02.10.00.00;\tauthor bob;\tstate Exp;\nbranches;\nnext\t1.1;\n\n"
            + "1.1\ndate\t2026.01.01.10.00.00;\tauthor ann;\tstate Exp;\nbranches\n\t1.1.2.1;\nnext\t;\n\n"
            + "1.1.2.1\ndate\t2026.01.03.10.00.00;\tauthor cy;\tstate Exp;\nbranches;\nnext\t;\n\n\n"
            + "desc\n@@\n\n\n"
            + "1.2\nlog\n@second@@line@\ntext\n@one\ntwo\nmail a@@b\n@\n\n\n"
            + "1.1\nlog\n@first\n@\ntext\n@d3 1\n@\n\n\n"
            + "1.1.2.1\nlog\n@on branch\n@\ntext\n@a0 1\nzero\n@\n";

    /**
     * Reads the whole revision text one character at a time.
     */
    private static String text(ChangeTree tree, String rev) throws Throwable {
        Reader r = tree.getRevisionReader(new Revision(rev));
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = r.read()) != -1) sb.append((char) c);
        return sb.toString();
    }

    @Test
    public void parsesTrunkBranchTagsAndTexts() throws Throwable {
        File f = File.createTempFile("rcs", ",v");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        // The text is all ASCII, so writing it as ISO-8859-1 and parsing it as UTF-8 gives the
        // same characters.
        out.write(RCS.getBytes("ISO-8859-1"));
        out.close();

        RcsFileHistoryFactory.Result r = RcsFileHistoryFactory.getFileHistory("rep", f, new Path("a/b.txt"),
                Charset.forName("UTF-8"));
        Map<String, RcsRevisionInfo> revs = new HashMap<String, RcsRevisionInfo>();
        for (RcsRevisionInfo ri : r.getHistory().getRevisions()) revs.put(ri.getRevision(), ri);
        assertEquals(3, revs.size());
        // "second@@line" in the log reads back with a single @.
        assertEquals("second@line", revs.get("1.2").getComment());
        assertEquals("bob", revs.get("1.2").getAuthor());
        assertEquals("1.1", revs.get("1.2").getAncestor().getRevision());
        assertEquals("1.1", revs.get("1.1.2.1").getAncestor().getRevision());
        assertEquals("FIX", revs.get("1.1.2.1").getBranch());
        assertTrue(revs.get("1.1").getTags().contains("REL_1"));
        assertTrue(revs.get("1.1").getBranches().contains("FIX"));
        assertTrue(revs.get("1.1").isAdded());
        assertEquals(3, revs.get("1.2").getLineCount());

        ChangeTree tree = r.getTree();
        tree.initFileStream();
        assertEquals("one\ntwo\nmail a@b\n", text(tree, "1.2"));
        assertEquals("one\ntwo\n", text(tree, "1.1"));
        assertEquals("zero\none\ntwo\n", text(tree, "1.1.2.1"));
        tree.closeFileStream();
    }
}
