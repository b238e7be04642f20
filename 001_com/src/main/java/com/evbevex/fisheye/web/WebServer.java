/*
 * Builds and configures an embedded Jetty server from the application configuration. The
 * constructor does all setup: thread pool bounds, an optional context path, an in-process
 * connector for JSP rendering, optional HTTP and AJP13 listeners, a handler chain, and the web
 * application with its temp directory and precompiled JSP classes. start and stop then run the
 * server. Each listener adds a bind description to desc for getDesc. flushContentAndJsps clears
 * the temp directory and extracts the precompiled classes again.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.io.ZipHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;
import com.evbevex.fisheye.web.jetty.JspRenderer;
import com.evbevex.fisheye.web.jetty.ProxyPassingSelectChannelConnector;
import com.evbevex.fisheye.web.util.InetAddrPort;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.ajp.Ajp13SocketConnector;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.mortbay.jetty.handler.DefaultHandler;
import org.mortbay.jetty.handler.HandlerCollection;
import org.mortbay.jetty.handler.RequestLogHandler;
import org.mortbay.thread.BoundedThreadPool;

// Encapsulates the jetty web server
public class WebServer {
    private final Server mServer;

    private final List desc = new ArrayList();
    private final FishEyeWebApplicationContext webapp;
    /**
     * An in-process connector with no socket; makeJspRenderer hands it to JspRenderer so pages can
     * be rendered by internal requests.
     */
    private final LocalConnector jspConnector = new LocalConnector();


    public WebServer() throws IOException {
        final RootConfig rootConfig = AppConfig.getsConfig();
        WebServerType wsConfig = rootConfig.getConfig().getWebServer();
        String webcontext = "/";

        mServer = new Server();

        BoundedThreadPool threadPool = new BoundedThreadPool();
        threadPool.setMaxThreads(wsConfig.getMaxThreads().intValue());
        threadPool.setMinThreads(wsConfig.getMinThreads().intValue());
        mServer.setThreadPool(threadPool);

        if (wsConfig.isSetContext())
            webcontext = cleanWebContext(wsConfig.getContext());

        mServer.addConnector(jspConnector); // for local jsp rendering

        if (wsConfig.isSetHttp())
            addHTTPListener(wsConfig.getHttp());

        if (wsConfig.isSetAjp13())
            addAJP13Listener(wsConfig.getAjp13());

        // HandlerCollection passes each request to every handler in order: the contexts, then
        // DefaultHandler for unmatched requests, then the request log, so the log sees every
        // request.
        HandlerCollection handlers = new HandlerCollection();
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        DefaultHandler defaultHandler = new DefaultHandler();
        defaultHandler.setServeIcon(false);
        handlers.setHandlers(new Handler[]{contexts, defaultHandler, requestLogHandler});

        mServer.setHandler(handlers);
        webapp = new FishEyeWebApplicationContext(contexts, AppConfig.getWebAppLocation().getPath(), webcontext);
        // Has to follow the creation of webapp, because it fills that context's init parameters.
        copyJettySystemProperties(webapp.getInitParams());

        // a separate instance dir gets its own secondary content dir
        File inst = AppConfig.getInstanceDir().getCanonicalFile();
        // Canonical paths are compared so that two spellings of the same directory count as equal.
        File home = AppConfig.getAppHome().getCanonicalFile();
        if (!inst.equals(home)) {
            File source = new File(inst, "content");
            source = source.getCanonicalFile();
            Logs.APP_LOG.info("Adding secondary content dir of " + source);
            webapp.setCustomContentDir(source);
        }

        File tmpDir = new File(AppConfig.getTempDir(), "web");
        tmpDir.mkdirs();

        // Extraction runs before the directory is given to the webapp, so the precompiled classes
        // are already there when it starts.
        extractPrecompiledClasses(tmpDir);
        webapp.setTempDirectory(tmpDir);

        // Filter chains are built for each request rather than reused from a cache.
        webapp.getServletHandler().setFilterChainsCached(false);
    }

    /*
    Copy all system properties that start with the org.mortbay.jetty. prefix into the init parameters for this web app
    */
    private void copyJettySystemProperties(Map initParams) {

        // propertyNames includes default properties as well; only names with the
        // org.mortbay.jetty. prefix are copied.
        final Enumeration<?> props = System.getProperties().propertyNames();
        while (props.hasMoreElements()) {
            String prop = (String) props.nextElement();
            if (prop.startsWith("org.mortbay.jetty.")) {
                final String val = System.getProperty(prop);
                Logs.APP_LOG.info("using jetty system property " + prop + " " + val);
                initParams.put(prop, val);
            }

        }
    }

    private static void extractPrecompiledClasses(File destDir) throws IOException {
        File zip = getJspPrecompZip();
        // If the zip is absent, nothing is extracted. The stream is closed in finally, even if
        // unzip throws.
        if (!zip.isFile()) return;
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(zip));
            int count = ZipHelper.unzip(in, destDir, false);
            if (count != 0) {
                Logs.APP_LOG.info("Extracted " + count + " pre-compiled jsp classes to " + destDir);
            }
        } finally {
            IOHelper.close(in);
        }

    }

    private static File getJspPrecompZip() {
        return new File(AppConfig.getAppHome(), "lib/jsp_pre.zip");
    }

    private void addAJP13Listener(Ajp13ServerType ajp) throws UnknownHostException {
        Ajp13SocketConnector connector = new Ajp13SocketConnector();

        setBind(connector, ajp.getBind());
        mServer.addConnector(connector);
        desc.add(ajp.getBind() + " (ajp13)");
    }

    private void addHTTPListener(HttpServerType http) throws UnknownHostException {

        // Unset proxy settings are passed as null, or -1 for the port.
        final int proxyPort;
        final String proxyHost;
        final String proxyScheme;

        if (http.isSetProxyHost()) {
            proxyHost = http.getProxyHost();
        } else {
            proxyHost = null;
        }
        if (http.isSetProxyPort()) {
            proxyPort = http.getProxyPort().intValue();
        } else {
            proxyPort = -1;
        }
        if (http.isSetProxyScheme()) {
            proxyScheme = http.getProxyScheme();
        } else {
            proxyScheme = null;
        }

        Connector connector = new ProxyPassingSelectChannelConnector(proxyScheme, proxyHost, proxyPort);

        setBind(connector, http.getBind());
        // A system property can override the header buffer size; a non-numeric value is logged and
        // the default kept.
        String headerBufferSize = System.getProperty("jetty.http.headerbuffersize");
        if (headerBufferSize != null) {
            try {
                connector.setHeaderBufferSize(Integer.parseInt(headerBufferSize));
            } catch (NumberFormatException ex) {
                Logs.APP_LOG.warn("Could not parse jetty.http.headerbuffersize: " + headerBufferSize);
            }
        }
        mServer.addConnector(connector);
        desc.add(http.getBind() + " (http)");
    }



    private void setBind(Connector connector, String bindSpec) throws UnknownHostException {
        // Parses the bind string into host and port. The wildcard host leaves the connector's host
        // unset, so it listens on all interfaces.
        InetAddrPort bind = new InetAddrPort(bindSpec);
        // don't set host, if 0.0.0.0
        if (!bind.getHost().equals("0.0.0.0")) {
            connector.setHost(bind.getHost());
        }
        connector.setPort(bind.getPort());
    }

    public void start() throws Exception {
        mServer.start();
    }

    public void stop() {
        try {
            mServer.stop();
        } catch (Exception e) {
            Logs.APP_LOG.info("problem closing webserver", e);
        }
    }


    public void flushContentAndJsps() throws IOException {
        // must delete any already compiled jsps!!
        File tmp = webapp.getTempDirectory();
        // Compiled pages live in the temp directory, so clearing it forces recompilation;
        // re-extraction then restores the precompiled classes.
        IOHelper.recursiveDelete(tmp, 20, false);
        extractPrecompiledClasses(tmp);
    }

    private static String cleanWebContext(String ctx) {
        if (ctx.endsWith("*")) {
            ctx = ctx.substring(0, ctx.length() - 1);
        }
        if (ctx.endsWith("/")) {
            ctx = ctx.substring(0, ctx.length() - 1);
        }

        if (ctx.equals("")) {
            ctx = "/";
        } else if (!ctx.startsWith("/")) {
            ctx = "/" + ctx;
        }

        return ctx;
    }

    public String getDesc() {
        return StringUtil.join(desc, ", ");
    }

    public File getCustomContentDir() {
        return webapp.getCustomContentDir();
    }

    public File getTempDir() {
        return webapp.getTempDirectory();
    }

    public JspRenderer makeJspRenderer() {
        // Each call makes a new renderer that shares the webapp and the local connector.
        return new JspRenderer(webapp, jspConnector);
    }
}
