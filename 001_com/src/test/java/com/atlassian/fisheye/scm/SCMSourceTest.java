/*
 * Checks SCMSource over the repository of a MemoryModule. Modules implements SCMModuleManager with
 * that one module and a loaded flag; clearing the flag makes it report no modules and no
 * repositories. The test copies a revision's contents to a file while loaded. It then clears the
 * flag and expects isAvailable to be false and copyFile to throw FileRevisionException, even
 * though the source still holds the repository object.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.Principal;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * A review source over a plugin's repository reads the repository's file contents, and refuses
 * once the plugin no longer supplies the repository.
 */
public class SCMSourceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final Principal USER = new Principal() {
        public String getUserName() {
            return "ann";
        }
    };

    static class Modules implements SCMModuleManager {
        final DefaultSCMModuleManagerTest.MemoryModule module = new DefaultSCMModuleManagerTest.MemoryModule();
        /**
         * While true, the module and its repository are reported; set to false, every query
         * answers empty or null.
         */
        boolean loaded = true;

        public Collection<SCMModule> getModules() {
            return loaded ? Collections.<SCMModule>singletonList(module) : Collections.<SCMModule>emptyList();
        }

        public Collection<SCMRepository> getRepositories() {
            return loaded ? module.getRepositories() : Collections.<SCMRepository>emptyList();
        }

        public SCMRepository getRepository(String sourceName) {
            // Only the name memrepo resolves, and only while loaded.
            return loaded && "memrepo".equals(sourceName) ? module.getRepositories().iterator().next() : null;
        }
    }

    @Test
    public void reviewRevisionIsCopiedFromThePluginRepository() throws Exception {
        Modules modules = new Modules();
        SCMRepository repo = modules.getRepository("memrepo");
        ((DefaultSCMModuleManagerTest.MemoryRepository) repo).files.put("src/A.java#3", "class A {}\n");
        SCMSource source = new SCMSource(repo, USER, null, modules);
        CrucibleRevision rev = new CrucibleRevision("memrepo", "src/A.java", "3", "3", new Date());

        File copy = tmp.newFile("A.java");
        source.copyFile(rev, copy);
        assertEquals("class A {}\n", FileUtils.readFileToString(copy, "UTF-8"));

        // Only the module manager changes here; the source and its repository object stay the
        // same.
        modules.loaded = false;
        assertFalse(source.isAvailable());
        try {
            source.copyFile(rev, copy);
            fail("copied from an unloaded repository");
        } catch (FileRevisionException expected) {
        }
    }
}
