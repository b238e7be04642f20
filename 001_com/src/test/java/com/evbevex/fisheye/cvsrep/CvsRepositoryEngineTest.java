/*
 * Writes a small CVS repository of RCS ",v" files to disk, sets up a repository engine over it,
 * scans once, and checks the revisions, change sets and blame in the engine's cache. rcs, delta
 * and text build the RCS file text. scannedEngine writes two files, writes and loads a config that
 * names the repository, creates and starts the engine, and runs one scan; it is public and static
 * so other tests can reuse it. tearDown stops the engine if one was made.
 */
package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.cvsrep.cache.CachedCvsRepository;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CvsRepositoryEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CvsRepositoryEngine engine;

    /**
     * The header names the head revision and one symbol, REL_1 on 1.1, followed by the deltas, an
     * empty description and the texts. The head's text is the full file, and each older revision's
     * text is a diff from the newer one.
     */
    private static String rcs(String head, String deltas, String texts) {
        return "head\t" + head + ";\naccess;\nsymbols\n\tREL_1:1.1;\nlocks; strict;\ncomment\t@# @;\n\n\n" + deltas
                + "\ndesc\n@@\n\n" + texts;
    }

    /**
     * next links to the older trunk revision, and an empty next ends the chain.
     */
    private static String delta(String rev, String date, String author, String next) {
        return rev + "\ndate\t" + date + ";\tauthor " + author + ";\tstate Exp;\nbranches;\nnext\t" + next + ";\n\n";
    }

    /**
     * The log and text go between @ delimiters without doubling any @, so the arguments must not
     * contain @.
     */
    private static String text(String rev, String log, String text) {
        return "\n" + rev + "\nlog\n@" + log + "@\ntext\n@" + text + "@\n\n";
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.stop();
        }
    }

    /**
     * A started engine on a CVS repository of two files, scanned once (used by the search tests too).
     */
    public static CvsRepositoryEngine scannedEngine(File root) throws Exception {
        File repo = new File(root, "cvs");
        new File(repo, "CVSROOT").mkdirs();
        new File(repo, "mod").mkdirs();
        // a.txt: ann adds three lines, bob a day later changes the middle one
        IOHelper.copyStringToFile(rcs("1.2",
                delta("1.2", "2026.01.02.10.00.00", "bob", "1.1") + delta("1.1", "2026.01.01.10.00.00", "ann", ""),
                text("1.2", "fix middle", "one\nTWO\nthree\n") + text("1.1", "import", "d2 1\na2 1\ntwo\n")),
                new File(repo, "mod/a.txt,v"));
        // b.txt: added by ann with the same comment a few seconds after a.txt
        IOHelper.copyStringToFile(rcs("1.1", delta("1.1", "2026.01.01.10.00.20", "ann", ""),
                text("1.1", "import", "b\n")), new File(repo, "mod/b.txt,v"));

        // AppConfig is global, so the engine built below reads the home directory and config set
        // here.
        AppConfig.overrideAppHome(root, root);
        AppConfig.setConfigurationFile(new File(root, "config.xml"));
        AppConfig.setTestMode();
        IOHelper.copyStringToFile("<config xmlns=\"http://www.evbevex.com/fisheye/config-1\" version=\"1.0\" control-bind=\"127.0.0.1:8059\">"
                + "<web-server><http bind=\"127.0.0.1:8060\"/></web-server><api enabled=\"false\"/>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/></repository-defaults>"
                + "<repository name=\"cvsrep\"><cvs dir=\"" + repo.getAbsolutePath() + "\" charset=\"UTF-8\"/><text-indexer enabled=\"true\"/></repository>"
                + "</config>", AppConfig.getConfigurationFile());
        // The engine is made from the first repository entry together with the repository
        // defaults.
        AppConfig.getsConfig().load(AppConfig.getConfigurationFile());
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        CvsRepositoryEngine engine = (CvsRepositoryEngine) new CvsRepositoryConfig(config.getRepositoryArray(0),
                config.getRepositoryDefaults()).createRepositoryEngine();
        engine.start(false);
        // The tests read the cache as soon as this returns, so the scan must be finished by then.
        engine.scanNow();
        return engine;
    }

    @Test
    public void scanBuildsRevisionsChangeSetsAndAnnotation() throws Exception {
        engine = scannedEngine(tmp.getRoot());
        CachedCvsRepository cache = engine.makeCachedCvsRepository();

        // 1.2 has three lines, its ancestor is 1.1, and its author and comment come from the head
        // delta and its log.
        FileRevision a2 = cache.getFileRevision(new RevInfoKey(new Path("mod/a.txt"), "1.2"));
        assertEquals("bob", a2.getAuthor());
        assertEquals("fix middle", a2.getComment());
        assertEquals("1.1", a2.getAncestorRevision());
        assertEquals(3, a2.getLineCount());
        // 1.1 ends the trunk chain, so it is marked as added.
        assertTrue(cache.getFileRevision(new RevInfoKey(new Path("mod/a.txt"), "1.1")).isAdded());

        // ann's two adds join into one change set, bob's edit is another
        String csid = cache.getChangeSetId(new RevInfoKey(new Path("mod/a.txt"), "1.1"));
        // b.txt's 1.1 comes 20 seconds after a.txt's 1.1 with the same author and comment, so both
        // join the same change set of two revisions.
        assertEquals(csid, cache.getChangeSetId(new RevInfoKey(new Path("mod/b.txt"), "1.1")));
        ChangeSet cs = cache.getChangeSet(csid);
        assertEquals("ann", cs.getAuthor());
        assertEquals("import", cs.getComment());
        assertEquals(2, cs.getRevisionInfosCount());
        assertEquals(1, cache.getChangeSet(cache.getChangeSetId(new RevInfoKey(new Path("mod/a.txt"), "1.2")))
                .getRevisionInfosCount());

        // Each blame chunk is expanded to one revision per line: only the middle line comes from
        // 1.2.
        List<String> perLine = new ArrayList<String>();
        for (Blame.BlameChunk c : cache.getBlame(new RevInfoKey(new Path("mod/a.txt"), "1.2")).getChunks()) {
            for (int i = 0; i < c.getLength(); i++) perLine.add(c.getRevision());
        }
        assertEquals("[1.1, 1.2, 1.1]", perLine.toString());
        assertNotNull(cache.getFileHistory(new Path("mod/b.txt")));
    }
}
