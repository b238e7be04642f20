package com.evbevex.fisheye.web.jetty;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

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
