package com.atlassian.plugin.loaders;

import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.event.PluginEventManager;
import com.atlassian.plugin.factories.PluginFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the plugin framework's loader of bundled plugins
 * (com.atlassian.plugin.loaders.BundledPluginLoader): the jars of the bundled plugins zip are
 * extracted into the given directory, which is then loaded like a plugin directory. A missing
 * zip means no bundled plugins.
 */
public class BundledPluginLoader extends DirectoryPluginLoader {
    private final URL zipUrl;

    /**
     * This stub accepts a null zipUrl, which then fails only when loadAllPlugins runs, and it
     * extracts the zip again on each load, unlike the plugin framework's loader, which rejects a
     * null URL and extracts in its constructor.
     */
    public BundledPluginLoader(URL zipUrl, File pluginDirectory, List<PluginFactory> pluginFactories, PluginEventManager pluginEventManager) {
        super(pluginDirectory, pluginFactories, pluginEventManager);
        this.zipUrl = zipUrl;
    }

    public Collection<Plugin> loadAllPlugins(ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        try {
            if (new File(zipUrl.toURI()).isFile()) {
                extract();
            }
        } catch (URISyntaxException e) {
            throw new PluginParseException("Bad bundled plugins URL " + zipUrl, e);
        } catch (IOException e) {
            throw new PluginParseException("Cannot extract bundled plugins from " + zipUrl, e);
        }
        return super.loadAllPlugins(moduleDescriptorFactory);
    }

    private void extract() throws IOException {
        ZipInputStream zin = new ZipInputStream(zipUrl.openStream());
        try {
            byte[] buf = new byte[8192];
            for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
                String name = new File(e.getName()).getName();
                if (e.isDirectory() || !name.endsWith(".jar")) {
                    continue;
                }
                OutputStream out = new FileOutputStream(new File(pluginDirectory, name));
                try {
                    for (int n; (n = zin.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }
}
