/*
 * Builds a local Subversion repository with SVNKit in setUp, in four revisions. Alice adds
 * trunk/a.txt, trunk/b.txt and branches; bob edits a.txt; alice copies trunk at revision 2 to
 * branches/b1; bob deletes trunk/b.txt. startEngine writes a config that names this repository,
 * loads it through RepositoryManager as a server would and returns the engine's revision cache,
 * and the tests call scanNow to read revisions into it. The live-scan test and the dump-loading
 * test both run assertHistory, so both routes must store the same history. Further tests cover a
 * URL below a directory whose name contains a space, and the tester's error messages.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.cache.RevisionCache;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.ctl.LoadSvnDump;
import com.evbevex.fisheye.diff.Hunk;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.search.query.FishQuery;
import com.evbevex.fisheye.svn.util.SvnLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.admin.SVNAdminClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SvnRepositoryScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File repoDir;
    private SVNURL url;
    private RepositoryHandle handle;
    private SvnRepositoryEngine engine;

    @Before
    public void setUp() throws Exception {
        // Pointing the app home and the config file into the temporary folder keeps each test's
        // configuration and data inside that folder.
        AppConfig.overrideAppHome(tmp.getRoot(), tmp.getRoot());
        AppConfig.setConfigurationFile(new File(tmp.getRoot(), "config.xml"));
        AppConfig.setTestMode();
        SvnLoader.setup(null);
        repoDir = tmp.newFolder("repo");
        // The first flag enables revision property changes, which the rescan test needs when it
        // rewrites svn:log. The second flag forces creation.
        url = SVNRepositoryFactory.createLocalRepository(repoDir, true, true);

        // This commit becomes revision 1. Each later editor session adds one more revision, up to
        // revision 4 by the end of setUp.
        ISVNEditor e = editor("alice", "initial import");
        e.addDir("trunk", null, -1);
        addFile(e, "trunk/a.txt", "one\ntwo\nthree\n");
        addFile(e, "trunk/b.txt", "b\n");
        // The commit editor works depth first, so each directory must be closed before a sibling
        // is added.
        e.closeDir();
        e.addDir("branches", null, -1);
        e.closeDir();
        close(e);

        e = editor("bob", "edit a");
        e.openDir("trunk", -1);
        changeFile(e, "trunk/a.txt", "one\ntwo\nthree\n", "one\n2\nthree\nfour\n");
        e.closeDir();
        close(e);

        e = editor("alice", "branch b1");
        e.openDir("branches", -1);
        // The copy source is /trunk at revision 2, so b1/a.txt has four lines and b1/b.txt still
        // exists in the branch.
        e.addDir("branches/b1", "/trunk", 2);
        e.closeDir();
        // The first closeDir closes b1 and the second closes branches. close then shuts the root.
        e.closeDir();
        close(e);

        e = editor("bob", "delete b");
        e.openDir("trunk", -1);
        e.deleteEntry("trunk/b.txt", -1);
        e.closeDir();
        close(e);
    }

    @After
    public void tearDown() {
        // Only startEngine assigns handle, so tests that never start an engine skip this stop.
        if (handle != null) {
            handle.stop();
        }
    }

    private ISVNEditor editor(String author, String message) throws Exception {
        SVNRepository repo = SVNRepositoryFactory.create(url);
        // The author of each commit is the user name of the authentication manager, with an empty
        // password, so each revision records the given author.
        repo.setAuthenticationManager(BasicAuthenticationManager.newInstance(author, new char[0]));
        ISVNEditor e = repo.getCommitEditor(message, null);
        // The root is opened here so that callers start inside it. close() later closes it and
        // commits the edit.
        e.openRoot(-1);
        return e;
    }

    private static void close(ISVNEditor e) throws Exception {
        e.closeDir();
        e.closeEdit();
    }

    public static void addFile(ISVNEditor e, String path, String text) throws Exception {
        e.addFile(path, null, -1);
        e.applyTextDelta(path, null);
        // The whole text is sent as a delta against nothing. sendDelta returns the checksum, which
        // closeFile needs.
        e.closeFile(path, new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(text.getBytes("UTF-8")), e, true));
    }

    public static void changeFile(ISVNEditor e, String path, String old, String text) throws Exception {
        e.openFile(path, -1);
        e.applyTextDelta(path, null);
        // The source stream starts at offset 0 and holds the previous text, so the delta covers
        // only the change.
        e.closeFile(path, new SVNDeltaGenerator().sendDelta(path, new ByteArrayInputStream(old.getBytes("UTF-8")), 0,
                new ByteArrayInputStream(text.getBytes("UTF-8")), e, true));
    }

    private SvnRepositoryConfig config(String repoUrl) throws Exception {
        // Each call rewrites the single config file. The symbolic rules make "trunk" the trunk and
        // each "branches/<name>" a branch named by its group.
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:8059\">"
                + "<web-server><http bind=\"127.0.0.1:8060\"/></web-server><api enabled=\"true\"/>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/></repository-defaults>"
                + "<repository name=\"rep\"><svn url=\"" + repoUrl + "\"><symbolic>"
                + "<trunk regex=\"trunk\" name=\"trunk\"/><branch regex=\"branches/([^/]+)\" name=\"\\1\"/>"
                + "</symbolic></svn></repository></config>", AppConfig.getConfigurationFile());
        // Reloading from the file means the latest call's URL is the one in force.
        AppConfig.getsConfig().load(AppConfig.getConfigurationFile());
        ConfigDocument.Config config = AppConfig.getsConfig().getConfig();
        // The config is built from the first repository entry together with the defaults. The
        // bad-URL test uses it to create a tester without starting anything.
        return new SvnRepositoryConfig(config.getRepositoryArray(0), config.getRepositoryDefaults());
    }

    /** The repository as a server starts it from its config, without the background updater. */
    private RevisionCache startEngine() throws Exception {
        config(url.toString());
        RepositoryManager manager = new RepositoryManager();
        manager.load(AppConfig.getsConfig().getConfig());
        handle = manager.getRepository("rep");
        // With the background updater off, the cache changes only when a test calls scanNow or
        // rescan, so the assertions do not race with updates.
        handle.setDisableBackgroundUpdaterOnInit(true);
        handle.start();
        engine = (SvnRepositoryEngine) handle.acquireEngine();
        return engine.getRevisionCache();
    }

    private static FileRevision rev(RevisionCache cache, String path, String rev) throws Exception {
        // Revisions are keyed by path together with the Subversion revision number as text.
        return cache.getFileRevision(new RevInfoKey(new Path(path), rev));
    }

    private static void assertHistory(RevisionCache cache) throws Exception {
        // Change set ids are Subversion revision numbers written as strings.
        ChangeSet cs = cache.getChangeSet("2");
        assertEquals("bob", cs.getAuthor());
        assertEquals("edit a", cs.getComment());
        assertEquals("alice", cache.getChangeSet("1").getAuthor());
        assertEquals("initial import", cache.getChangeSet("1").getComment());

        FileRevision a1 = rev(cache, "trunk/a.txt", "1");
        assertTrue(a1.isAdded());
        assertEquals(3, a1.getLineCount());
        assertEquals("trunk", a1.getBranch());

        FileRevision a2 = rev(cache, "trunk/a.txt", "2");
        assertTrue(a2.isModify());
        assertEquals(4, a2.getLineCount());
        assertEquals(2, a2.getLinesAdded());
        assertEquals(1, a2.getLinesRemoved());
        // The two hunks describe the two edits made in revision 2: the replaced second line and
        // the appended fourth line.
        assertEquals(Arrays.asList(new Hunk(2, 2, 1, 1), new Hunk(4, 4, 0, 1)), a2.getHunks());

        // The copy in revision 3 carries a.txt as it was in revision 2, hence four lines and
        // branch b1.
        FileRevision branched = rev(cache, "branches/b1/a.txt", "3");
        assertNotNull(branched);
        assertEquals("b1", branched.getBranch());
        assertEquals(4, branched.getLineCount());
        assertTrue(cache.isDir(new Path("branches/b1")));

        FileRevision deleted = rev(cache, "trunk/b.txt", "4");
        assertTrue(deleted.isDead());
        // b1/b.txt was copied while trunk/b.txt still existed, and its last change was in revision
        // 1. So its ancestor is "1", even though trunk deletes the file in revision 4.
        assertEquals("1", rev(cache, "branches/b1/b.txt", "3").getAncestorRevision());
    }

    @Test
    public void scanReadsRevisionsAuthorsCommentsPathsAndDiffsAndPicksUpLaterCommits() throws Exception {
        RevisionCache cache = startEngine();
        // The assertions that follow assume that scanNow has read every revision before it
        // returns.
        engine.scanNow();
        assertEquals("", engine.getStatus().getEngineError());
        assertHistory(cache);
        // setUp made only four revisions.
        assertNull(cache.getChangeSet("5"));
        // Bob made two revisions: the edit in revision 2 and the delete in revision 4.
        assertEquals(2, search("select revisions where author = bob"));
        // "four" appears only in a.txt's revision 2 content under /trunk. The branch copy lies
        // outside that directory.
        assertEquals(1, search("select revisions from dir /trunk where content matches \"four\""));

        ISVNEditor e = editor("carol", "later edit");
        e.openDir("trunk", -1);
        // Revision 5 drops "four" again, leaving 3 lines with 1 removed. Its ancestor is revision
        // 2, the previous change to this path.
        changeFile(e, "trunk/a.txt", "one\n2\nthree\nfour\n", "one\n2\nthree\n");
        e.closeDir();
        close(e);

        engine.scanNow();
        ChangeSet cs = cache.getChangeSet("5");
        assertEquals("carol", cs.getAuthor());
        FileRevision a5 = rev(cache, "trunk/a.txt", "5");
        assertEquals(3, a5.getLineCount());
        assertEquals(1, a5.getLinesRemoved());
        assertEquals("2", a5.getAncestorRevision());

        // rescan re-reads changed revision properties
        SVNRepository repo = SVNRepositoryFactory.create(url);
        // This succeeds only because revision property changes were enabled when the repository
        // was created.
        repo.setRevisionPropertyValue(2, "svn:log", SVNPropertyValue.create("edit a, reworded"));
        engine.rescan("2", "2");
        assertEquals("edit a, reworded", cache.getChangeSet("2").getComment());
        // The file revision's comment must change along with the change set's comment.
        assertEquals("edit a, reworded", rev(cache, "trunk/a.txt", "2").getComment());

        // a revision without svn:author scans as one with no author
        e = SVNRepositoryFactory.create(url).getCommitEditor("anonymous", null);
        e.openRoot(-1);
        addFile(e, "anon.txt", "x\n");
        close(e);
        engine.scanNow();
        assertEquals("", engine.getStatus().getEngineError());
        assertEquals("", cache.getChangeSet("6").getAuthor());
    }

    @Test
    public void aRepositoryUrlBelowADirectoryWithASpaceIsScanned() throws Exception {
        ISVNEditor e = editor("carol", "spaced");
        e.addDir("a b", null, -1);
        addFile(e, "a b/x.txt", "x\n");
        e.closeDir();
        close(e);
        // With false, "a b" is treated as not yet URL-encoded. Paths then become relative to that
        // directory, so the file is cached as x.txt.
        url = url.appendPath("a b", false);
        RevisionCache cache = startEngine();
        engine.scanNow();
        assertEquals("", engine.getStatus().getEngineError());
        // setUp already made revisions 1 to 4, so this commit is revision 5.
        assertEquals("carol", rev(cache, "x.txt", "5").getAuthor());
    }

    private int search(String query) throws Exception {
        List<String> errors = new ArrayList<String>();
        FishQuery q = FishQuery.parse(query, errors);
        assertEquals("[]", errors.toString());
        return engine.getSearchManager().runQuery(q, false).size();
    }

    @Test
    public void aBadUrlGivesTheTestersError() throws Exception {
        // A file URL to a directory that does not exist is well formed, so checkRepoSettings
        // accepts it and only the ping fails.
        String bad = SVNURL.fromFile(new File(tmp.getRoot(), "missing")).toString();
        SvnRepositoryTester tester = (SvnRepositoryTester) config(bad).createRepositoryTester();
        tester.checkRepoSettings();
        try {
            tester.pingAndValidateAccess(bad, new RepositoryStatus("rep"));
            fail("no repository there");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to access the Subversion repository at " + bad));
        }
        try {
            ((SvnRepositoryTester) config("no-scheme").createRepositoryTester()).checkRepoSettings();
            fail("not a URL");
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid Subversion URL"));
        }
    }

    @Test
    public void aDumpLoadsThroughLoadSvnDump() throws Exception {
        File dump = new File(tmp.getRoot(), "repo.dump");
        OutputStream out = new FileOutputStream(dump);
        // The dump covers revision 0 through HEAD, with incremental mode and deltas both off,
        // which writes full contents.
        new SVNAdminClient((org.tmatesoft.svn.core.auth.ISVNAuthenticationManager) null, null)
                .doDump(repoDir, out, SVNRevision.create(0), SVNRevision.HEAD, false, false);
        out.close();
        // the configured repository is not there: everything comes from the dump
        url = SVNURL.fromFile(new File(tmp.getRoot(), "gone"));
        config(url.toString());
        // The result is 0 for the configured repository name and 1 for a name that is not
        // configured.
        assertEquals(0, LoadSvnDump.mainImpl(new String[]{"rep", dump.getPath()}));
        assertEquals(1, LoadSvnDump.mainImpl(new String[]{"other", dump.getPath()}));

        // No scanNow is called here. assertHistory reads what the dump load stored.
        RevisionCache cache = startEngine();
        assertHistory(cache);
        assertEquals(1, search("select revisions from dir /trunk where content matches \"four\""));
    }
}
