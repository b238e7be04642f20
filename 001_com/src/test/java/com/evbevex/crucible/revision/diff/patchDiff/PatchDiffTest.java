/*
 * Each test stores one fixed patch text as an upload item on a Patch and adds saved revisions of
 * source "PATCH:1" to it. It then asks a PatchSource built for that source for diffs, added and
 * removed counts, and file contents. The patch holds three entries. The first has two hunks, the
 * second adds a new file, and the third has no Index header and a hunk with fewer lines than its
 * header declares. Which entry a revision reaches is decided by PatchSource from the revision
 * string, and the tests only check the outcome for each string.
 */
package com.evbevex.crucible.revision.diff.patchDiff;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.diff.view.DiffPrinter;
import com.evbevex.fisheye.diff.view.LinePair;
import com.evbevex.fisheye.io.IndexedLineReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * An uploaded patch read through PatchSource: each file entry's sections, counts and contents.
 */
public class PatchDiffTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first entry replaces d with D and adds v, giving 2 added and 1 removed. The second hunk
     * of the first entry ends with a no-newline marker. The second entry adds x and y to an empty
     * file. In the third entry the header declares 3 old and 2 new lines, but only p and q follow.
     */
    private static final String PATCH = "Index: src/A.java\n"
            + "===================================================================\n"
            + "--- src/A.java\t(revision 12)\n"
            + "+++ src/A.java\t(working copy)\n"
            + "@@ -1,7 +1,7 @@\n"
            + " a\n b\n c\n-d\n+D\n e\n f\n g\n"
            + "@@ -20,3 +20,4 @@\n"
            + " t\n u\n+v\n w\n"
            + "\\ No newline at end of file\n"
            + "Index: src/B.java\n"
            + "===================================================================\n"
            + "--- src/B.java\t(revision 0)\n"
            + "+++ src/B.java\t(revision 0)\n"
            + "@@ -0,0 +1,2 @@\n"
            + "+x\n+y\n"
            + "--- src/C.java\t(revision 3)\n"
            + "+++ src/C.java\t(working copy)\n"
            + "@@ -1,3 +1,2 @@\n"
            + " p\n-q\n";

    private PatchSource source;

    @Before
    public void setUp() throws Exception {
        File inst = tmp.newFolder("inst");
        AppConfig.overrideAppHome(inst, inst);
        AppConfig.resetConfig(new RootConfig());
        HibernateUtil.setUp((Properties) null);
        // The repository name must match the source of the revisions that upload creates.
        source = new PatchSource("PATCH:1", null);
    }

    @After
    public void tearDown() {
        HibernateUtil.closeSession();
        HibernateUtil.destroy();
    }

    /**
     * Opens a transaction and does not commit it; each test commits after its checks. The flush
     * makes the patch and its revisions visible to the source's lookups.
     */
    private CrucibleRevision[] upload(String... revisions) throws Exception {
        HibernateUtil.beginTransaction();
        Patch p = new Patch();
        p.setUploadItem(UploadManager.createUploadItem(null, "x.patch", PATCH, "text/plain", "a patch"));
        CrucibleRevision[] revs = new CrucibleRevision[revisions.length];
        for (int i = 0; i < revisions.length; i++) {
            revs[i] = new CrucibleRevision("PATCH:1", "src/X.java", revisions[i], revisions[i], new Date());
            HibernateUtil.currentSession().save(revs[i]);
            p.getFileRevisions().add(revs[i]);
        }
        HibernateUtil.currentSession().save(p);
        HibernateUtil.currentSession().flush();
        return revs;
    }

    /**
     * Renders each line pair as "number:text|number:text", with "-" for a side that has no line,
     * so one string comparison checks a whole diff.
     */
    private static List<String> rows(DiffPrinter printer) {
        List<String> rows = new ArrayList<String>();
        for (LinePair pair : printer.getLinePairs()) {
            rows.add((pair.getFrom() == null ? "-" : pair.getFrom().getLineNumber() + ":" + pair.getFrom()) + "|"
                    + (pair.getTo() == null ? "-" : pair.getTo().getLineNumber() + ":" + pair.getTo()));
        }
        return rows;
    }

    @Test
    public void aFileEntryIsParsedIntoSectionsAndCounted() throws Exception {
        CrucibleRevision[] revs = upload("0:T", "1:T", "2:T");
        PatchDiff diff = source.getDiff(revs[0]);
        assertEquals(2, diff.getSectionViews(-1).size());
        // The second hunk's header reads +20,4, so its new side is 4 lines long.
        assertEquals(4, diff.getSectionViews(-1).get(1).getSection().getToLength());
        assertEquals(2, (int) source.getLinesAddedRemoved(revs[0]).getFirst());
        assertEquals(1, (int) source.getLinesAddedRemoved(revs[0]).getSecond());

        // With 1, the expected rows keep one unchanged line on each side of a change: c and e
        // around d, and u and w around v.
        List<PatchSectionView> views = diff.getSectionViews(1);
        assertEquals("[2:c|2:c, 3:d|3:D, 4:e|4:e, 20:u|20:u, -|21:v, 21:w|22:w]",
                rows(new DiffPrinter(views, true, false)).toString());
        // False splits the change into a removed-only row followed by an added-only row.
        assertEquals("[2:c|2:c, 3:d|-, -|3:D, 4:e|4:e, 20:u|20:u, -|21:v, 21:w|22:w]",
                rows(new DiffPrinter(views, false, false)).toString());

        IndexedLineReader added = source.getFileContents(revs[1], tmp.newFile("b"), null);
        assertEquals("x", added.getLine(0));
        assertEquals("y", added.getLine(1));
        // Asking for an index past the last line returns null rather than throwing.
        assertEquals(null, added.getLine(2));
        assertEquals(2, (int) source.getLinesAddedRemoved(revs[1]).getFirst());
        HibernateUtil.commitTransaction();
    }

    /**
     * Both revision strings must make parsing throw PatchException; reaching fail means the patch
     * was accepted.
     */
    @Test
    public void aSectionCutShortFailsToParse() throws Exception {
        CrucibleRevision[] revs = upload("2:F", "7:T");
        for (CrucibleRevision rev : revs) {
            try {
                source.getDiff(rev).getLinesAddedRemoved();
                fail(rev.getRevision());
            } catch (PatchException expected) {
            }
        }
        // Commits the transaction that upload opened.
        HibernateUtil.commitTransaction();
    }
}
