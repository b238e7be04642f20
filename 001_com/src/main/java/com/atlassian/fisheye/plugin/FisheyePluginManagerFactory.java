/*
 * Assembles the plugin manager and ties its lifecycle to Spring's. The constructor configures
 * which host packages OSGi bundles can see, creates a Felix container manager and builds loaders
 * for bundled and user plugins. It then adds single-plugin loaders and wraps everything in a
 * FisheyePluginManager. Plugin folders are created on demand. The manager is initialised only when
 * a web application context refreshes and is shut down when a context closes.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.DefaultPluginManager;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.PluginStateStore;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.factories.PluginFactory;
import com.atlassian.plugin.loaders.BundledPluginLoader;
import com.atlassian.plugin.loaders.DirectoryPluginLoader;
import com.atlassian.plugin.loaders.PluginLoader;
import com.atlassian.plugin.loaders.SinglePluginLoader;
import com.atlassian.plugin.osgi.container.felix.FelixOsgiContainerManager;
import com.atlassian.plugin.osgi.container.impl.DefaultPackageScannerConfiguration;
import com.atlassian.plugin.osgi.factory.OsgiBundleFactory;
import com.atlassian.plugin.osgi.factory.OsgiPluginFactory;
import com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.FisheyeVersionInfo;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component("pluginManagerFactory")
public class FisheyePluginManagerFactory implements ApplicationListener {

    /**
     * Built once in the constructor and shared by createInstance and the event handler, so every
     * caller sees the same manager.
     */
    DefaultPluginManager instance;

    public FisheyePluginManagerFactory(PluginStateStore store, ModuleDescriptorFactory moduleDescriptorFactory, List<String> pluginLoaders, HostComponentProvider hostComponentProvider, PluginEventManager pluginEventManager) {
        try {
            DefaultPackageScannerConfiguration packageScannerConfig = new DefaultPackageScannerConfiguration();

            // Patterns of host packages for the scanner to export to bundles; a trailing * covers
            // the package and everything beneath it.
            packageScannerConfig.setPackageIncludes(Arrays.asList(
                    "com.atlassian.crucible*",
                    "com.atlassian.fisheye*",
                    "org.apache.*",
                    "org.xml.*",
                    "javax.*",
                    "org.w3c.*",
                    "com.evbevex.crucible*",
                    "com.evbevex.fisheye*",
                    "com.atlassian.plugin*",
                    "com.atlassian.security*",
                    "com.atlassian.license*",
                    "com.atlassian.sal.spi*",
                    "com.thoughtworks.xstream*",
                    "edu.emory*",
                    "org.hibernate*"));
            // Removes logging and Spring packages, including org.apache.commons.logging, which the
            // broader org.apache.* include would otherwise cover.
            packageScannerConfig.setPackageExcludes(Arrays.asList(
                    "org.apache.commons.logging*",
                    "org.springframework*",
                    "org.slf4j*"));

            final String currentVersion = new FisheyeVersionInfo().getReleaseNum();
            // The anonymous HashMap fills itself in an instance initializer; only the four Fisheye
            // and Crucible patterns are given the running release number.
            packageScannerConfig.setPackageVersions(new HashMap<String, String>() {
                {
                    put("com.atlassian.crucible*", currentVersion);
                    put("com.atlassian.fisheye*", currentVersion);
                    put("com.evbevex.fisheye*", currentVersion);
                    put("com.evbevex.crucible*", currentVersion);
                }
            });


            FelixOsgiContainerManager containerManager = new FelixOsgiContainerManager(getFrameworkBundleDirectory(), packageScannerConfig, hostComponentProvider, pluginEventManager);

            OsgiPluginFactory osgiPluginFactory = new OsgiPluginFactory("atlassian-plugin.xml", containerManager);
            OsgiBundleFactory osgiBundleFactory = new OsgiBundleFactory(containerManager);

            // Both loaders share these factories: one for plugins described by
            // atlassian-plugin.xml and one for plain OSGi bundles.
            List<PluginFactory> pluginFactories = Arrays.asList(osgiPluginFactory, osgiBundleFactory);

            DirectoryPluginLoader directoryPluginLoader = new DirectoryPluginLoader(getPluginDirectory(),
                    pluginFactories,
                    pluginEventManager);

            // Reads bundled-plugins.zip from the app home's plugins folder and works in the var
            // plugins/bundled folder; toURL is the only source of the MalformedURLException caught
            // below.
            BundledPluginLoader bundledPluginLoader = new BundledPluginLoader(new File(getSystemPluginDirectory(), "bundled-plugins.zip").toURL(),
                    getBundledPluginDirectory(),
                    pluginFactories,
                    pluginEventManager);

            // Loader order is bundled first, then the user directory, then one SinglePluginLoader
            // for each configured string.
            instance = new FisheyePluginManager(
                    store,
                    replaceStringsWithPluginLoaders(new PluginLoader[]{bundledPluginLoader, directoryPluginLoader}, pluginLoaders),
                    moduleDescriptorFactory,
                    pluginEventManager);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Bad URL for bundled plugins zip file", e);
        }
    }

    private File getFrameworkBundleDirectory() {
        return ensureDirectoryExists(getWriteablePluginBaseDirectory(), "framework");
    }

    private File getBundledPluginDirectory() {
        return ensureDirectoryExists(getWriteablePluginBaseDirectory(), "bundled");
    }

    private File getSystemPluginDirectory() {
        return ensureDirectoryExists(AppConfig.getAppHome(), "plugins");
    }

    public DefaultPluginManager createInstance() {
        return instance;
    }

    /**
     * Every directory getter calls this, so folders are created and re-checked on each call; a
     * creation failure becomes an unchecked exception that carries the absolute path but not the
     * IOException.
     */
    private File ensureDirectoryExists(File location, String subdir) {
        File dir = new File(location, subdir);

        try {
            IOHelper.mkdirs(dir);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't create plugin directory " + dir.getAbsolutePath());
        }
        return dir;
    }

    public File getPluginDirectory() {
        return ensureDirectoryExists(getWriteablePluginBaseDirectory(), "user");
    }

    /**
     * Root of the writable plugin folders: framework, bundled and user all live under the var
     * directory's plugins subfolder.
     */
    private File getWriteablePluginBaseDirectory()
    {
        return ensureDirectoryExists(AppConfig.getVarDir(), "plugins");
    }

    /**
     * Copies the fixed loaders into a growable list and appends one loader per string. For
     * example, {bundled, directory} with [a.xml, b.xml] gives four loaders ending in a.xml then
     * b.xml. An empty list leaves two loaders, and a null list throws NullPointerException.
     */
    private static List<PluginLoader> replaceStringsWithPluginLoaders(PluginLoader[] otherLoaders, List<String> list) {
        List<PluginLoader> finalList = new ArrayList<PluginLoader>(Arrays.asList(otherLoaders));
        for (String s : list) {
            finalList.add(new SinglePluginLoader(s));
        }
        return finalList;
    }

    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ContextRefreshedEvent) {
            try {
                // Refreshes of non-web contexts are ignored, so init runs only once the web
                // application context has refreshed; a PluginParseException there is rethrown as a
                // RuntimeException.
                if (event.getSource() instanceof WebApplicationContext) {
                    instance.init();
                }
            } catch (PluginParseException e) {
                throw new RuntimeException("Error initialising plugin manager", e);
            }
        } else if (event instanceof ContextClosedEvent) {
            // Any closing context, web or not, shuts the manager down.
            instance.shutdown();
            Logs.DEBUG_LOG.info("*** application context closed ***");
        }
    }
}
