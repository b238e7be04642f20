/*
 * The pluginKey part before any colon must name an enabled plugin. The resource is then read from
 * the plugin, or from the location that the named web-resource module maps the name to. It is
 * streamed with the servlet's content type for that location. A missing slash, unknown key,
 * disabled plugin, name with "..", or unknown module or resource gives 404.
 */
package com.atlassian.plugin.servlet;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stand-in for the plugin framework's download of plugin resources
 * (com.atlassian.plugin.servlet.PluginResourceDownload): serves
 * /resources/{pluginKey}:{moduleKey}/{name} from the named web-resource module of an enabled
 * plugin, or /resources/{pluginKey}/{name} from the plugin jar.
 */
public class PluginResourceDownload implements DownloadStrategy {
    private static final String PREFIX = "/resources/";

    private PluginAccessor pluginAccessor;

    @Autowired
    public void setPluginAccessor(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public boolean matches(String urlPath) {
        return urlPath != null && urlPath.startsWith(PREFIX);
    }

    public void serveFile(BaseFileServerServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = servlet.getDecodedPathInfo(request).substring(PREFIX.length());
        int slash = path.indexOf('/');
        if (slash < 0) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String key = path.substring(0, slash);
        String name = path.substring(slash + 1);
        int colon = key.indexOf(':');
        String pluginKey = colon < 0 ? key : key.substring(0, colon);
        Plugin plugin = pluginAccessor.getPlugin(pluginKey);
        if (plugin == null || !pluginAccessor.isPluginEnabled(pluginKey) || name.contains("..")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String location = name;
        if (colon >= 0) {
            ModuleDescriptor<?> md = plugin.getModuleDescriptor(key.substring(colon + 1));
            location = md instanceof WebResourceModuleDescriptor ? ((WebResourceModuleDescriptor) md).getResourceLocation(name) : null;
        }
        InputStream in = location == null ? null : plugin.getResourceAsStream(location);
        if (in == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        try {
            response.setContentType(servlet.getContentType(location));
            OutputStream out = response.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
