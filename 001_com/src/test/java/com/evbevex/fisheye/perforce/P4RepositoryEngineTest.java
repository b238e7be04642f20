/*
 * Runs a Perforce repository engine end to end against a depot folder served by a shell script
 * that runs the p4stub.P4 class on this test's class path. setUp writes that script, registers it
 * with P4Exec, and submits three changes. It then creates a job, a fix and a label through the p4
 * helper, and points AppConfig at the temporary folder. Each test writes its configuration through
 * config, creates and starts an engine, calls scanNow, and checks the P4Cache, the search manager
 * or the status. The engine field is kept so that tearDown stops whatever engine a test left
 * running.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.perforce.db.P4RevInfo;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.SearchResults;
import com.evbevex.fisheye.search.query.FishQuery;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class P4RepositoryEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File depot;
    private P4RepositoryEngine engine;

    /** Runs the p4 stand-in on the test's depot as the given user. */
    private String p4(String user, String stdin, String... args) throws Exception {
        // The command has five fixed slots ahead of the caller's arguments: the executable, -p
        // with the depot path plus ":1666", and -u with the user.
        String[] cmd = new String[args.length + 5];
        cmd[0] = P4Exec.getP4Executable();
        cmd[1] = "-p";
        cmd[2] = depot.getAbsolutePath() + ":1666";
        cmd[3] = "-u";
        cmd[4] = user;
        System.arraycopy(args, 0, cmd, 5, args.length);
        // Merging stderr into stdout puts any error text into the output, which becomes the
        // assertion message when the exit code is checked.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        OutputStream in = p.getOutputStream();
        in.write(stdin.getBytes("UTF-8"));
        // Closing stdin after the form text lets the command see the end of its input.
        in.close();
        InputStream out = p.getInputStream();
        StringBuilder sb = new StringBuilder();
        // Each byte is cast straight to a char, so only ASCII output reads back unchanged.
        for (int c; (c = out.read()) != -1;) sb.append((char) c);
        // The output is read to the end before waitFor. A non-zero exit fails the test, with the
        // command's output as the message.
        assertEquals(sb.toString(), 0, p.waitFor());
        return sb.toString();
    }

    /**
     * Returns an absolute path for use in the submit input lines, which name a depot file, its
     * type and the local file with its content.
     */
    private String file(String text) throws Exception {
        File f = tmp.newFile();
        IOHelper.copyStringToFile(text, f);
        return f.getAbsolutePath();
    }

    @Before
    public void setUp() throws Exception {
        File script = new File(tmp.getRoot(), "p4");
        // "$@" passes every p4 argument on to p4stub.P4, run by the same java.home and class path
        // as the test.
        IOHelper.copyStringToFile("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
                + System.getProperty("java.class.path") + "' p4stub.P4 \"$@\"\n", script);
        // The script is run directly as the p4 executable, so it needs the executable bit.
        script.setExecutable(true);
        P4Exec.setupExecutable(script);
        depot = tmp.newFolder("depot");
        new File(depot, "changes").mkdirs();

        // Change 1 by alice adds main/a.txt with two lines and main/b.txt. The -t values rise from
        // change to change, so each later change gets a later time.
        p4("alice", "add //depot/main/a.txt text " + file("one\ntwo\n") + "\nadd //depot/main/b.txt text " + file("b\n"),
                "submit", "-d", "add files", "-t", "1767261600");
        // Change 2 by bob rewrites a.txt as "one", "2", "three", which keeps one line, replaces
        // one and adds one.
        p4("bob", "edit //depot/main/a.txt text " + file("one\n2\nthree\n"), "submit", "-d", "edit a", "-t", "1767265200");
        // Change 3 branches rel/a.txt from main/a.txt#2 and deletes main/b.txt, so both files of
        // the change come from one submit.
        p4("alice", "branch //depot/rel/a.txt text " + file("one\n2\nthree\n") + " branch //depot/main/a.txt#2\n"
                + "delete //depot/main/b.txt text", "submit", "-d", "branch and delete", "-t", "1767268800");
        // Job job1 is closed, change 2 fixes it and label REL1 covers main at change 2. The
        // assertions on the revision at change 2 depend on all three.
        p4("alice", "Job: job1\nStatus: closed\nDescription: crash\n", "job", "-i");
        p4("bob", "", "fix", "-c", "2", "job1");
        p4("bob", "", "tag", "-l", "REL1", "//depot/main/...@2");

        // App home and the configuration file both point into the temporary folder, and config
        // rewrites that file for every engine it builds.
        AppConfig.overrideAppHome(tmp.getRoot(), tmp.getRoot());
        AppConfig.setConfigurationFile(new File(tmp.getRoot(), "config.xml"));
        AppConfig.setTestMode();
    }

    @After
    public void tearDown() {
        // A test can end without an engine, for example the connection test or one that fails
        // before creating it.
        if (engine != null) {
            engine.stop();
        }
    }

    private P4RepositoryConfig config(String server) throws Exception {
        return config(server, "UTF-8");
    }

    private P4RepositoryConfig config(String server, String charset) throws Exception {
        // The server attribute is the depot folder, and the repository is named p4rep and covers
        // //depot. The file has to be written before the load on the next line reads it.
        IOHelper.copyStringToFile("<config xmlns=\"http://www.evbevex.com/fisheye/config-1\" version=\"1.0\" control-bind=\"127.0.0.1:8059\">"
                + "<web-server><http bind=\"127.0.0.1:8060\"/></web-server><api enabled=\"false\"/>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/></repository-defaults>"
                + "<repository name=\"p4rep\"><perforce server=\"" + server + "\" port=\"1666\" path=\"//depot\" charset=\"" + charset + "\"/>"
                + "</repository></config>", AppConfig.getConfigurationFile());
        AppConfig.getsConfig().load(AppConfig.getConfigurationFile());
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        // The repository config is built from the first repository element together with the
        // shared defaults.
        return new P4RepositoryConfig(config.getRepositoryArray(0), config.getRepositoryDefaults());
    }

    @Test
    public void scanReadsChangeSetsHistoriesLabelsAndFixesAndPicksUpLaterChanges() throws Exception {
        engine = (P4RepositoryEngine) config(depot.getAbsolutePath()).createRepositoryEngine();
        engine.start(false);
        engine.scanNow();
        P4Cache cache = engine.getScanner().getP4Cache();

        ChangeSet cs = cache.getChangeSet("1");
        assertEquals("alice", cs.getAuthor());
        assertEquals("add files", cs.getComment());
        // Change 1 touched a.txt and b.txt, and change 3 touched the branched file and the deleted
        // one.
        assertEquals(2, cs.getRevisionInfosCount());
        assertEquals(2, cache.getChangeSet("3").getRevisionInfosCount());

        FileRevision a2 = cache.getFileRevision(new RevInfoKey(new Path("main/a.txt"), "2"));
        assertEquals("bob", a2.getAuthor());
        // Revision names are change numbers, and change 1 is the previous change to main/a.txt.
        assertEquals("1", a2.getAncestorRevision());
        assertEquals(2, cache.getFileRevision(new RevInfoKey(new Path("main/a.txt"), "1")).getLineCount());
        assertEquals(3, a2.getLineCount());
        // From "one two" to "one 2 three", the lines "2" and "three" are new, so two lines are
        // added.
        assertEquals(2, a2.getLinesAdded());
        // REL1 was applied to main at change 2, so the tag sits on this revision.
        assertTrue(a2.getTags().toString(), a2.getTags().contains("REL1"));
        assertEquals(Arrays.asList("job1"), ((P4RevInfo) a2).getFixes());
        assertEquals("closed", cache.getJob("job1").getFields().get("Status"));
        // main/b.txt was deleted in change 3, so its revision there is dead.
        assertTrue(cache.getFileRevision(new RevInfoKey(new Path("main/b.txt"), "3")).isDead());
        FileRevision branched = cache.getFileRevision(new RevInfoKey(new Path("rel/a.txt"), "3"));
        // The branch line in change 3 named main/a.txt#2, which becomes the copy source of
        // rel/a.txt.
        assertEquals(new RevInfoKey(new Path("main/a.txt"), "2"), branched.getCopySource());
        // Change 3 did not touch main/a.txt, so its history holds only changes 1 and 2.
        assertEquals(2, cache.getFileHistory(new Path("main/a.txt"), false).getRevisions().size());
        List<String> errors = new ArrayList<String>();
        // The fix of job1 by change 2 makes that revision the only one the exact jobid query
        // finds.
        SearchResults fixed = engine.getSearchManager().runQuery(FishQuery.parse("select revisions where p4:jobid = \"job1\"", errors), false);
        assertEquals(1, fixed.size());
        assertEquals(a2.getRevInfoKey(), fixed.iterateRevisions(0).next().getRevInfoKey());
        SearchResults fixedLike = engine.getSearchManager().runQuery(FishQuery.parse("select revisions where p4:jobid =~ \"job.*\"", errors), false);
        assertEquals(a2.getRevInfoKey(), fixedLike.iterateRevisions(0).next().getRevInfoKey());

        // Change 4 cuts a.txt down to "one", so its ancestor is change 2, it has one line, and "2"
        // and "three" count as removed.
        p4("carol", "edit //depot/main/a.txt text " + file("one\n"), "submit", "-d", "later", "-t", "1767272400");
        engine.scanNow();
        // Mapping a null error to "" lets any engine error text show up as the assertion's actual
        // value.
        assertEquals("", engine.getStatus().getEngineError() == null ? "" : engine.getStatus().getEngineError());
        assertEquals("carol", cache.getChangeSet("4").getAuthor());
        FileRevision a4 = cache.getFileRevision(new RevInfoKey(new Path("main/a.txt"), "4"));
        assertEquals("2", a4.getAncestorRevision());
        assertEquals(1, a4.getLineCount());
        assertEquals(2, a4.getLinesRemoved());
    }

    @Test
    public void streamedContentIsIndexedInTheRepositoryCharset() throws Exception {
        File latin1 = tmp.newFile();
        // The file holds the single byte 0xe9, which in ISO-8859-1 is é. The search for "café"
        // only matches if the content was decoded with the repository charset.
        Files.write(latin1.toPath(), new byte[]{'c', 'a', 'f', (byte) 0xe9, '\n'});
        p4("alice", "add //depot/main/c.txt text " + latin1, "submit", "-d", "latin-1", "-t", "1767272400");
        // The engine is created only after the submit, so its first scan already includes c.txt.
        engine = (P4RepositoryEngine) config(depot.getAbsolutePath(), "ISO-8859-1").createRepositoryEngine();
        engine.start(false);
        engine.scanNow();
        List<String> errors = new ArrayList<String>();
        SearchResults found = engine.getSearchManager().runQuery(FishQuery.parse("select revisions where content matches \"caf\u00e9\"", errors), false);
        assertEquals(1, found.size());
    }

    @Test
    public void aRestartedScannerAssignsNewChangesToKnownBranches() throws Exception {
        // Branch spec rel maps main to rel. It exists before the first engine scans.
        p4("alice", "Branch: rel\nView:\n\t//depot/main/... //depot/rel/...\n", "branch", "-i");
        engine = (P4RepositoryEngine) config(depot.getAbsolutePath()).createRepositoryEngine();
        engine.start(false);
        engine.scanNow();
        // The first engine is stopped and a second one created from the same config. Bob's change
        // 4 is submitted only after that, so the assertion looks at a change seen first by the
        // restarted engine.
        engine.stop();
        engine = (P4RepositoryEngine) config(depot.getAbsolutePath()).createRepositoryEngine();
        engine.start(false);
        p4("bob", "edit //depot/rel/a.txt text " + file("one\n"), "submit", "-d", "edit rel", "-t", "1767272400");
        engine.scanNow();
        // Change 4 edits rel/a.txt, which the branch spec maps to branch rel.
        assertEquals("rel", engine.getScanner().getP4Cache().getFileRevision(new RevInfoKey(new Path("rel/a.txt"), "4")).getBranch());
    }

    @Test
    public void aBadServerGivesTheTestersError() throws Exception {
        // The server path names a folder that was never created, and testConnection must report
        // that as a ConfigException whose message keeps the prefix and the p4 error text.
        try {
            ((P4RepoTester) config(new File(tmp.getRoot(), "missing").getAbsolutePath()).createRepositoryTester()).testConnection();
            fail();
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to connect to the Perforce server: "));
            assertTrue(e.getMessage(), e.getMessage().contains("Connect to server failed"));
        }
    }
}
