/*
 * Starts an in-process Jetty server that has only a LocalConnector and mounts the web application
 * context on a temporary content folder. It checks that a JSP is compiled and run, and that a file
 * in the custom content folder is served instead of the shipped one. Requests are raw HTTP/1.0
 * text handed to the connector, so no network port is opened.
 */
package com.evbevex.fisheye.web.jetty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;

import static org.junit.Assert.assertTrue;

public class FishEyeWebApplicationContextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created first so nested paths such as WEB-INF/web.xml can be written. The
     * text is stored as UTF-8.
     */
    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
        w.write(text);
        w.close();
    }

    @Test
    public void servesCompiledJspsAndPrefersTheCustomContentDir() throws Exception {
        File webapp = tmp.newFolder("content");
        File custom = tmp.newFolder("custom");
        write(new File(webapp, "WEB-INF/web.xml"), "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"/>");
        write(new File(webapp, "sum.jsp"), "<%= 20 + 22 %>");
        write(new File(webapp, "page.txt"), "shipped");
        write(new File(custom, "page.txt"), "custom");

        Server server = new Server();
        LocalConnector local = new LocalConnector();
        server.addConnector(local);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        FishEyeWebApplicationContext ctx = new FishEyeWebApplicationContext(contexts, webapp.getPath(), "/");
        ctx.setCustomContentDir(custom);
        // The work folder gives the context its temporary directory inside the test's own
        // temporary tree.
        ctx.setTempDirectory(tmp.newFolder("work"));
        server.start();
        try {
            String jsp = local.getResponses("GET /sum.jsp HTTP/1.0\r\n\r\n");
            // The JSP evaluates 20 + 22, so 42 in the body shows it was compiled and executed
            // rather than served as text.
            assertTrue(jsp, jsp.startsWith("HTTP/1.1 200") && jsp.contains("42"));
            String page = local.getResponses("GET /page.txt HTTP/1.0\r\n\r\n");
            assertTrue(page, page.contains("custom") && !page.contains("shipped"));
        } finally {
            server.stop();
        }
    }
}
