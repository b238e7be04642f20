package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.api.ApiImplementation;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.io.ByteArrayBuffer;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The browser's pages of a scanned CVS repository, served by their servlets and pages as the web
 * application would once past the licence gate.
 */
public class BrowseJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String RCS =
            "head\t1.2;\naccess;\nsymbols\n\tREL_1:1.1;\nlocks; strict;\ncomment\t@# @;\n\n\n"
            + "1.2\ndate\t2026.01.02.10.00.00;\tauthor bob;\tstate Exp;\nbranches;\nnext\t1.1;\n\n"
            + "1.1\ndate\t2026.01.01.10.00.00;\tauthor ann;\tstate Exp;\nbranches;\nnext\t;\n\n\n"
            + "desc\n@@\n\n\n"
            + "1.2\nlog\n@second change@\ntext\n@one\ntwo\nthree\n@\n\n\n"
            + "1.1\nlog\n@first import@\ntext\n@d3 1\n@\n";

    private static Server server;
    private static LocalConnector local;

    @BeforeClass
    public static void startServer() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "template").mkdirs();
        File cvs = tmp.newFolder("cvs");
        new File(cvs, "src").mkdirs();
        IOHelper.copyStringToFile(RCS, new File(cvs, "src/hello.txt,v"));
        File config = new File(home, "config.xml");
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<security allow-anon=\"true\"><built-in/></security>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"true\"/>"
                + "<security allow-anon=\"true\"><required-groups/></security><watches enabled=\"true\"/></repository-defaults>"
                + "<repository name=\"rep\"><cvs dir=\"" + cvs.getPath() + "\"/></repository></config>", config);
        AppConfig.overrideAppHome(home, home);
        AppConfig.setConfigurationFile(config);
        AppConfig.setTestMode();
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);
        cfg.start();
        cfg.getUserManager().addUser("ann", "Ann", "ann@example.com", "secret");
        RepositoryHandle h = cfg.getRepositoryManager().getRepository("rep");
        h.start();
        for (int i = 0; i < 200 && !h.getStatus().isDoneFullSlurp(); i++) {
            Thread.sleep(100);
        }
        assertTrue(h.getStatus().isDoneFullSlurp());

        // the web application's servlets and pages, without the licence gate of its web.xml's filter
        File webXml = new File(home, "web.xml");
        StringBuilder sb = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                + "<servlet><servlet-name>login</servlet-name><servlet-class>" + LoginServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>actions</servlet-name><servlet-class>" + ActionDispatcherServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>api</servlet-name><servlet-class>" + ApiImplementation.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>login</servlet-name><url-pattern>/login</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/rest/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/xmlrpc</url-pattern></servlet-mapping>");
        for (String action : new String[]{"browse", "changelog", "rdiff", "author", "chart"}) {
            sb.append("<servlet-mapping><servlet-name>actions</servlet-name><url-pattern>/").append(action).append("/*</url-pattern></servlet-mapping>");
        }
        IOHelper.copyStringToFile(sb.append("</web-app>").toString(), webXml);

        server = new Server();
        local = new LocalConnector();
        server.addConnector(local);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        FishEyeWebApplicationContext ctx = new FishEyeWebApplicationContext(contexts, new File("src/main/webapp").getAbsolutePath(), "/");
        ctx.setDescriptor(webXml.getPath());
        ctx.setTempDirectory(tmp.newFolder("work"));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        AppConfig.getsConfig().fullShutdown();
    }

    private static String get(String uri) throws Exception {
        return send("GET " + uri + " HTTP/1.0\r\n\r\n");
    }

    private static String send(String request) throws Exception {
        String all = local.getResponses(request);
        // the local connector hands back every response so far: the last one is this request's
        return all.substring(all.lastIndexOf("HTTP/1.1 "));
    }

    /** The body of a 200 response, as bytes. */
    private static byte[] getBody(String uri) throws Exception {
        byte[] all = local.getResponses(new ByteArrayBuffer("GET " + uri + " HTTP/1.0\r\n\r\n"), false).asArray();
        String text = new String(all, "ISO-8859-1");
        int start = text.lastIndexOf("HTTP/1.1 ");
        int body = text.indexOf("\r\n\r\n", start) + 4;
        assertTrue(text.substring(start, body), text.startsWith("HTTP/1.1 200", start));
        return Arrays.copyOfRange(all, body, all.length);
    }

    /** The PNG is drawn: it holds more than one colour. */
    private static void assertDrawn(byte[] png) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        Set<Integer> colours = new HashSet<Integer>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                colours.add(image.getRGB(x, y));
            }
        }
        assertTrue(colours.toString(), colours.size() > 1);
    }

    private static void assertPage(String page, String... texts) {
        assertTrue(page, page.startsWith("HTTP/1.1 200"));
        for (String text : texts) {
            assertTrue(text + " in " + page, page.contains(text));
        }
    }

    @Test
    public void loginWithRightAndWrongPassword() throws Exception {
        String wrong = get("/login?username=ann&password=nope");
        assertPage(wrong, "Password incorrect or unknown user");
        String right = get("/login?username=ann&password=secret&origUrl=/browse/rep");
        assertTrue(right, right.startsWith("HTTP/1.1 302") && right.contains("/browse/rep"));
    }

    @Test
    public void folderListing() throws Exception {
        assertPage(get("/browse/rep/src"), "hello.txt");
    }

    @Test
    public void fileHistoryAndContents() throws Exception {
        assertPage(get("/browse/rep/src/hello.txt"), "1.2", "1.1", "second change", "bob");
        assertPage(get("/browse/rep/src/hello.txt?r=1.1"), "<pre>one\ntwo\n</pre>");
    }

    @Test
    public void diffOfTwoRevisions() throws Exception {
        assertPage(get("/rdiff/rep/src/hello.txt?r1=1.1&r2=1.2"), "--- src/hello.txt\t1.1", "+three");
    }

    @Test
    public void changelogAndItsRss() throws Exception {
        assertPage(get("/changelog/rep"), "second change", "first import");
        assertPage(get("/changelog/~rss,feedspan=52w/rep/rss.xml"), "<rss", "second change");
    }

    @Test
    public void authorPage() throws Exception {
        String page = get("/author/rep/bob");
        assertPage(page, "Author bob", "second change");
        assertFalse(page, page.contains("first import"));
    }

    @Test
    public void tarballHoldsTheFolderAtHead() throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(getBody("/browse/~tarball=zip/rep/src/rep-src.zip")));
        ZipEntry entry = zip.getNextEntry();
        assertEquals("rep-src/hello.txt", entry.getName());
        assertEquals("one\ntwo\nthree\n", IOUtils.toString(zip, "UTF-8"));
        assertNull(zip.getNextEntry());
    }

    @Test
    public void authorHistoryChart() throws Exception {
        assertDrawn(getBody("/author/rep/bob?authorHistoryChart"));
    }

    @Test
    public void chartPageAndDirectoryLineGraphDrawTheMainLine() throws Exception {
        assertPage(get("/chart/rep/src"), "<img src=\"/chart/rep/src?image=1\"");
        assertDrawn(getBody("/chart/rep/src?image=1"));
        assertDrawn(getBody("/chart/~charttype=Pie,stacktype=Author/rep/src?image=1"));
        assertDrawn(getBody("/browse/rep/src?linegraph=1"));
    }

    @Test
    public void restAndXmlRpcCalls() throws Exception {
        assertPage(get("/api/rest/pathHistory?rep=rep&path=src/hello.txt"), "second change", "first import");
        String call = "<methodCall><methodName>listPaths</methodName><params>"
                + "<param><value><string></string></value></param><param><value><string>rep</string></value></param>"
                + "<param><value><string>src</string></value></param></params></methodCall>";
        assertPage(send("POST /api/xmlrpc HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + call.length() + "\r\n\r\n" + call),
                "<methodResponse>", "hello.txt");
    }
}
