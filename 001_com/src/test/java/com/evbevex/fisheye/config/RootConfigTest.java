/*
 * Checks that RootConfig loads XML config files, rejects bad ones with ConfigException, and keeps
 * saved changes. The write helper puts a UTF-8 config.xml in the temporary folder. A test loads it
 * with load, reads typed values through getConfig and getAdminConfig, and in the last test saves
 * and loads the file again into a second RootConfig. HEAD holds the opening elements that each
 * written config shares.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepositoryType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class RootConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * HEAD leaves the config element open, so every caller must append any repositories and then
     * "</config>"; the second malformed case shows that dropping the api element makes the file
     * fail to load.
     */
    private static final String HEAD = "<config version=\"1.0\" control-bind=\"127.0.0.1:8059\">"
            + "<web-server><http bind=\"127.0.0.1:8060\"/></web-server><api enabled=\"true\"/>"
            + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/></repository-defaults>";

    /**
     * Every call writes the same config.xml, replacing what an earlier call wrote.
     */
    private File write(String xml) throws IOException {
        File f = new File(tmp.getRoot(), "config.xml");
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(xml);
        w.close();
        return f;
    }

    @Test
    public void loadsTheDefaultConfig() throws Exception {
        RootConfig cfg = new RootConfig();
        // The path is relative, so this test only finds the file when run from the module
        // directory.
        cfg.load(new File("src/main/home/config.xml"));
        ConfigDocument.Config c = cfg.getConfig();
        assertEquals("127.0.0.1:8060", c.getWebServer().getHttp().getBind());
        assertTrue(cfg.getControlBind(), c.getControlBind().startsWith("127.0.0.1:"));
        assertEquals(0, c.sizeOfRepositoryArray());
        assertFalse(c.getCheckForUpdates().getEnabled());
        assertFalse(c.getLicense().isSetFisheye());
        assertFalse(cfg.getAdminConfig().haveDoneInitialSetup());
    }

    @Test
    public void loadsOneRepositoryOfEachKindSortedByName() throws Exception {
        RootConfig cfg = new RootConfig();
        // The repositories are written as svnrep, P4rep, cvsrep and come back as cvsrep, P4rep,
        // svnrep; plain character order would put "P4rep" first, so the sort must ignore case.
        cfg.load(write(HEAD
                + "<repository name=\"svnrep\"><svn url=\"file:///tmp/svn\" path=\"trunk\"/></repository>"
                + "<repository name=\"P4rep\"><perforce server=\"127.0.0.1\" port=\"1666\" path=\"//depot\"/></repository>"
                + "<repository name=\"cvsrep\" enabled=\"false\"><cvs dir=\"/tmp/cvs\"/></repository>"
                + "</config>"));
        RepositoryType[] reps = cfg.getConfig().getRepositoryArray();
        assertEquals(3, reps.length);
        assertEquals("/tmp/cvs", reps[0].getCvs().getDir());
        assertFalse(reps[0].getEnabled());
        assertEquals(1666, reps[1].getPerforce().getPort().intValue());
        assertEquals("trunk", reps[2].getSvn().getPath());
        assertTrue(reps[2].getEnabled());
        // Required groups are set even though the XML gives svnrep no security element.
        assertTrue(reps[2].getSecurity().isSetRequiredGroups());
    }

    @Test
    public void aMalformedConfigIsAConfigException() throws Exception {
        // The first file is cut off in the middle of the XML, and the second is well formed but
        // lacks the api element; both must raise ConfigException with a message.
        try {
            new RootConfig().load(write("<config version=\"1.0\"><web-server>"));
            fail();
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().length() > 0);
        }
        try {
            new RootConfig().load(write(HEAD.replace("<api enabled=\"true\"/>", "") + "</config>"));
            fail();
        } catch (ConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error parsing config file"));
        }
    }

    @Test
    public void aSavedChangeIsThereAfterReload() throws Exception {
        File f = write(HEAD + "</config>");
        RootConfig cfg = new RootConfig();
        cfg.load(f);
        // The written XML has no license element, yet a SID is read here and must come back the
        // same after the save and reload.
        String sid = cfg.getConfig().getLicense().getSID();
        cfg.getAdminConfig().updateAdminPassword("secret");
        cfg.getConfig().setTimezone("UTC");
        cfg.saveConfig();

        RootConfig again = new RootConfig();
        again.load(f);
        assertEquals("UTC", again.getConfig().getTimezone());
        assertEquals(sid, again.getConfig().getLicense().getSID());
        // Password checks are case-sensitive.
        assertTrue(again.getAdminConfig().verifyAdminPassword("secret"));
        assertFalse(again.getAdminConfig().verifyAdminPassword("Secret"));
        // stored salted: the same password set again is stored differently
        String stored = again.getConfig().getAdminHash();
        again.getAdminConfig().updateAdminPassword("secret");
        assertFalse(stored.equals(again.getConfig().getAdminHash()));
        // the unsalted hash of an earlier version is still read
        again.getConfig().setAdminHash("2bb80d537b1da3e38bd30361aa855686bde0eacd7162fef6a25fe97bf527a25b");
        assertTrue(again.getAdminConfig().verifyAdminPassword("secret"));
        assertFalse(again.getAdminConfig().verifyAdminPassword("Secret"));
    }
}
