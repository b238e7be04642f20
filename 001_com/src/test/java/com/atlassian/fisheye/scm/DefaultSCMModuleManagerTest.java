/*
 * Tests DefaultSCMModuleManager against a real DefaultPluginManager. The @Before method builds a
 * descriptor factory that maps the scm element to SCMModuleDescriptor. It adds a loader that
 * parses an inline descriptor into one OsgiPlugin, then calls init, which leaves the plugin
 * enabled. The SCM module manager is built over that plugin manager and is asked for modules and
 * repositories. Disabling the plugin afterwards empties what it returns, so its answers follow the
 * plugin's current state.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.RevisionData;
import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.crucible.scm.SCMModule;
import com.atlassian.crucible.scm.SCMRepository;
import com.atlassian.fisheye.plugin.descriptor.SCMModuleDescriptor;
import com.atlassian.plugin.DefaultModuleDescriptorFactory;
import com.atlassian.plugin.DefaultPluginManager;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginStateStore;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.loaders.PluginLoader;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;
import com.evbevex.crucible.model.Principal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * An SCM plugin written here, loaded through the plugin manager, supplies its repository to the
 * module manager while it is enabled.
 */
public class DefaultSCMModuleManagerTest {

    /**
     * Repository named memrepo whose contents sit in the files map under the key path#revision:
     * revision 3 of src/A.java is read from src/A.java#3 and written to the stream as UTF-8.
     * Revision data and diff keys come back null.
     */
    public static class MemoryRepository implements SCMRepository {
        final Map<String, String> files = new HashMap<String, String>();

        public String getName() {
            return "memrepo";
        }

        public String getDescription() {
            return "repository in memory";
        }

        public String getStateDescription() {
            return "Running";
        }

        public boolean isAvailable(Principal principal) {
            return true;
        }

        public void streamContents(Principal principal, RevisionKey key, OutputStream os) throws IOException {
            os.write(files.get(key.getPath() + "#" + key.getRevision()).getBytes("UTF-8"));
        }

        public RevisionData getRevisionData(Principal principal, RevisionKey key) {
            return null;
        }

        public RevisionKey getDiffRevisionKey(Principal principal, RevisionKey key) {
            return null;
        }
    }

    /**
     * Each module creates its one repository along with itself and returns that same instance on
     * every call, which the assertSame check relies on; the descriptor is whatever
     * setModuleDescriptor last received.
     */
    public static class MemoryModule implements SCMModule {
        private final SCMRepository repository = new MemoryRepository();
        private ModuleDescriptor descriptor;

        public Collection<SCMRepository> getRepositories() {
            return Collections.singletonList(repository);
        }

        public ModuleDescriptor getModuleDescriptor() {
            return descriptor;
        }

        public void setModuleDescriptor(ModuleDescriptor moduleDescriptor) {
            this.descriptor = moduleDescriptor;
        }
    }

    private DefaultPluginManager pluginManager;
    private DefaultSCMModuleManager manager;

    @Before
    public void loadPlugin() throws Exception {
        final String xml = "<atlassian-plugin key=\"test.memscm\" name=\"Memory SCM\">"
                + "<scm key=\"memscm\" class=\"" + MemoryModule.class.getName() + "\"/></atlassian-plugin>";
        DefaultModuleDescriptorFactory factory = new DefaultModuleDescriptorFactory();
        Map<String, String> types = new HashMap<String, String>();
        types.put("scm", SCMModuleDescriptor.class.getName());
        factory.setModuleDescriptors(types);
        // Each loadAllPlugins call parses the same XML with the factory passed in, so the scm
        // element is resolved through the factory configured above.
        PluginLoader loader = new PluginLoader() {
            public Collection<Plugin> loadAllPlugins(ModuleDescriptorFactory f) {
                OsgiPlugin plugin = new OsgiPlugin(getClass().getClassLoader(), new HostComponentProvider());
                plugin.parse(new ByteArrayInputStream(xml.getBytes()), f);
                return Collections.<Plugin>singletonList(plugin);
            }
        };
        // init runs the loader and enables the plugin it returns; the SCM manager is built
        // afterwards, over the plugin manager.
        pluginManager = new DefaultPluginManager(new PluginStateStore(), Arrays.asList(loader), factory, new PluginEventManager());
        pluginManager.init();
        manager = new DefaultSCMModuleManager(pluginManager);
    }

    @Test
    public void enabledPluginSuppliesItsRepository() throws Exception {
        SCMRepository repo = manager.getRepository("memrepo");
        assertTrue(repo instanceof MemoryRepository);
        assertEquals(1, manager.getRepositories().size());
        SCMModule module = manager.getModules().iterator().next();
        // The complete key joins the plugin key and the module key with a colon.
        assertEquals("test.memscm:memscm", module.getModuleDescriptor().getCompleteKey());
        assertSame(repo, module.getRepositories().iterator().next());
        // An unknown repository name gives null, not an exception.
        assertNull(manager.getRepository("other"));
    }

    @Test
    public void disabledPluginSuppliesNothing() {
        // Disabling goes through the plugin manager only, yet the same SCM manager then reports
        // neither modules nor the memrepo repository.
        pluginManager.disablePlugin("test.memscm");
        assertTrue(manager.getModules().isEmpty());
        assertNull(manager.getRepository("memrepo"));
    }
}
