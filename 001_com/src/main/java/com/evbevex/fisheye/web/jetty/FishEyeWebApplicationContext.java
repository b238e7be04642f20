package com.evbevex.fisheye.web.jetty;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.mortbay.jetty.HandlerContainer;
import org.mortbay.jetty.webapp.WebAppContext;
import org.mortbay.resource.Resource;

/**
 * The web application in the app home's content/. A custom content dir, when set, is looked in
 * first, so an instance dir can override any of its files.
 */
public class FishEyeWebApplicationContext extends WebAppContext {
    private File customContentDir;

    public FishEyeWebApplicationContext(HandlerContainer parent, String webApp, String contextPath) {
        super(parent, webApp, contextPath);
        // the webapp's classes come from the server's own class loader
        setParentLoaderPriority(true);
        setExtractWAR(false);
        // pages are compiled against the jars the server itself was loaded from
        setAttribute("org.apache.catalina.jsp_classpath", classPath(getClass().getClassLoader()));
    }

    private static String classPath(ClassLoader loader) {
        StringBuilder path = new StringBuilder(System.getProperty("java.class.path"));
        for (; loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        path.append(File.pathSeparator).append(url.getFile());
                    }
                }
            }
        }
        return path.toString();
    }

    public void setCustomContentDir(File customContentDir) {
        this.customContentDir = customContentDir;
    }

    public File getCustomContentDir() {
        return customContentDir;
    }

    public Resource getResource(String path) throws MalformedURLException {
        if (customContentDir != null && path != null && !path.startsWith("/WEB-INF/")) {
            File f = new File(customContentDir, path);
            if (f.exists()) {
                try {
                    return Resource.newResource(f.toURI().toURL());
                } catch (IOException e) {
                    throw new MalformedURLException(e.getMessage());
                }
            }
        }
        return super.getResource(path);
    }
}
