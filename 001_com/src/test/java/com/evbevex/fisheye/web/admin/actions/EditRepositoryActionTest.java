/*
 * Drives the repository edit action against a real config file. A minimal config.xml with one CVS
 * repository is written, loaded and installed as the application config. The test then checks the
 * action's form load, validation of the CVS dir, a successful execute and an out-of-range
 * repository index. Finally it reloads the file to see what was saved.
 */
package com.evbevex.fisheye.web.admin.actions;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.io.IOHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EditRepositoryActionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anEditedRepositoryIsSavedToConfigXml() throws Exception {
        File config = tmp.newFile("config.xml");
        File moved = tmp.newFolder("moved");
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<repository-defaults><linker/><allow/></repository-defaults>"
                + "<repository name=\"rep\" description=\"old\"><cvs dir=\"/nonexistent\"/></repository></config>", config);
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        // resetConfig installs the loaded config, so the actions created afterwards find
        // repository 0 in it.
        AppConfig.resetConfig(cfg);

        EditRepositoryAction form = new EditRepositoryAction();
        assertEquals("success", form.doDefault());
        assertEquals("old", form.getRepository().getDescription());

        EditRepositoryAction action = new EditRepositoryAction();
        action.setRep(0);
        action.getRepository().setDescription("moved here");
        action.getRepository().setStoreDiff(true);
        action.getCvs().setDir("/still/nonexistent");
        // A CVS dir that does not exist fails validation under the field key cvs.dir, while the
        // existing temporary folder passes in the next attempt.
        action.validate();
        assertTrue(action.getFieldErrors().containsKey("cvs.dir"));

        action = new EditRepositoryAction();
        action.setRep(0);
        action.getRepository().setDescription("moved here");
        action.getRepository().setStoreDiff(true);
        action.getCvs().setDir(moved.getPath());
        action.validate();
        assertFalse(action.hasErrors());
        assertEquals("success", action.execute());
        // A successful save asks for a restart, and the new values must be found in config.xml on
        // disk, not only in memory.
        assertTrue(action.isAskrestart());

        RootConfig saved = new RootConfig();
        saved.load(config);
        RepositoryType rep = saved.getConfig().getRepositoryArray(0);
        assertEquals("moved here", rep.getDescription());
        assertEquals(moved.getPath(), rep.getCvs().getDir());

        // Index 5 is past the single repository, so execute is expected to return error rather
        // than throw.
        action.setRep(5);
        assertEquals("error", action.execute());
    }
}
