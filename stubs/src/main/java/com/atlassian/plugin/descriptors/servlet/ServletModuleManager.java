package com.atlassian.plugin.descriptors.servlet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Stand-in for the plugin framework's registry of enabled servlet modules
 * (com.atlassian.plugin.descriptors.servlet.ServletModuleManager).
 */
public class ServletModuleManager {
    private final List<ServletModuleDescriptor> descriptors = new ArrayList<ServletModuleDescriptor>();
    private final Map<ServletModuleDescriptor, HttpServlet> servlets = new HashMap<ServletModuleDescriptor, HttpServlet>();

    public synchronized void addServletModule(ServletModuleDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public synchronized void removeServletModule(ServletModuleDescriptor descriptor) {
        descriptors.remove(descriptor);
        HttpServlet servlet = servlets.remove(descriptor);
        if (servlet != null) {
            servlet.destroy();
        }
    }

    /**
     * The servlet of the first enabled module with a url-pattern that matches the path ("/x"
     * exactly, "/x/*" the folder and all below it), made and initialised on first use; null when
     * none matches.
     */
    public synchronized HttpServlet getServlet(String path, ServletConfig config) throws ServletException {
        for (ServletModuleDescriptor descriptor : descriptors) {
            for (String pattern : descriptor.getPaths()) {
                boolean folder = pattern.endsWith("/*");
                String prefix = folder ? pattern.substring(0, pattern.length() - 2) : pattern;
                if (path.equals(prefix) || folder && path.startsWith(prefix + "/")) {
                    HttpServlet servlet = servlets.get(descriptor);
                    if (servlet == null) {
                        servlet = descriptor.getModule();
                        servlet.init(config);
                        servlets.put(descriptor, servlet);
                    }
                    return servlet;
                }
            }
        }
        return null;
    }
}
