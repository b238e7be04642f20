/*
 * Shares one running server among all tests. startServer writes a CVS file and builds a Subversion
 * repository commit by commit, then writes a configuration naming both. It starts the root config
 * and waits for each repository's full scan, then opens the control port and a local mail server.
 * Last it starts an in-process Jetty server with a generated web.xml. Each test sends raw HTTP
 * text through the LocalConnector and checks status lines, headers and page text. Several tests
 * change shared users, groups and the config file, so each uses names the others do not rely on.
 * stopServer stops Jetty, the control service, then mail.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.api.ApiImplementation;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.ctl.InstanceLock;
import com.evbevex.fisheye.ctl.Optimize;
import com.evbevex.fisheye.ctl.ShutdownService;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.search.quicksearch2.Boosts;
import com.evbevex.fisheye.search.quicksearch2.DocTypes;
import com.evbevex.fisheye.svn.SvnRepositoryScannerTest;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.util.InetAddrPort;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.mail.internet.MimeMultipart;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nu.xom.Builder;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;

import org.apache.commons.io.FileUtils;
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
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The browser's pages of a scanned CVS repository (and of a Subversion one with a branch), served by their servlets and pages as the web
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

    private static final String LINES = "l1\nl2\nl3\nl4\nl5\nl6\nl7\nl8\nl9\nl10\nl11\nl12\nl13\nl14\nl15\nl16\nl17\nl18\nl19\nl20\n";
    private static final String EDITED = LINES.replace("l5\n", "five\n").replace("l12\n", "twelve\ntwelve and a half\n");

    /**
     * Set once in startServer and released in stopServer; every test uses the same instances.
     */
    private static Server server;
    /**
     * Requests go through this connector as strings within the process, so the web tests open no
     * socket.
     */
    private static LocalConnector local;
    private static ShutdownService control;
    private static GreenMail greenMail;

    @BeforeClass
    public static void startServer() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "template").mkdirs();
        File cvs = tmp.newFolder("cvs");
        new File(cvs, "src").mkdirs();
        // The ,v suffix marks an RCS file; under src it appears as src/hello.txt in the repository
        // named rep.
        IOHelper.copyStringToFile(RCS, new File(cvs, "src/hello.txt,v"));
        SVNURL svn = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("svn"), true, true);
        // Revision 1 adds trunk with a.txt and an empty c.txt, plus an empty branches folder.
        // Revision 2 makes the two edits to a.txt. Revision 3 creates branches/b1. Revisions 4 to
        // 34 each rewrite c.txt.
        ISVNEditor e = svnCommit(svn, "first svn import");
        e.addDir("trunk", null, -1);
        SvnRepositoryScannerTest.addFile(e, "trunk/a.txt", LINES);
        SvnRepositoryScannerTest.addFile(e, "trunk/c.txt", "");
        e.closeDir();
        e.addDir("branches", null, -1);
        e.closeDir();
        svnClose(e);
        e = svnCommit(svn, "two near edits");
        e.openDir("trunk", -1);
        SvnRepositoryScannerTest.changeFile(e, "trunk/a.txt", LINES, EDITED);
        e.closeDir();
        svnClose(e);
        e = svnCommit(svn, "branch b1");
        e.openDir("branches", -1);
        // The copy source makes b1 a copy of trunk at revision 2, so its a.txt starts as EDITED;
        // its last line then changes in this same revision 3.
        e.addDir("branches/b1", "/trunk", 2);
        SvnRepositoryScannerTest.changeFile(e, "branches/b1/a.txt", EDITED, EDITED.replace("l20", "twenty"));
        e.closeDir();
        e.closeDir();
        svnClose(e);
        // Thirty-one counter commits fill more than one changelog page: the newest page is
        // expected to run from change 31 down to change 2 and leave the rest for the older page.
        // Being on trunk and latest, they also make trunk the most recently committed folder.
        for (int i = 1; i <= 31; i++) {
            e = svnCommit(svn, "change " + i);
            e.openDir("trunk", -1);
            SvnRepositoryScannerTest.changeFile(e, "trunk/c.txt", i - 1 + "\n", i + "\n");
            e.closeDir();
            svnClose(e);
        }
        File config = new File(home, "config.xml");
        // Port 0 lets the system pick a free port; each socket is closed so that the control
        // service and the mail server can bind one port each.
        ServerSocket free = new ServerSocket(0);
        String controlBind = "127.0.0.1:" + free.getLocalPort();
        free.close();
        free = new ServerSocket(0);
        greenMail = new GreenMail(new ServerSetup(free.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        free.close();
        greenMail.start();
        // Both repositories and the defaults allow anonymous access, so browse tests need no
        // login. The API, sign-up, tarballs and watches are switched on for the tests that use
        // them, and mail goes to the local server. In Subversion, trunk is its own branch, and
        // each branches/<name> folder becomes a branch named by the first capture group.
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"" + controlBind + "\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<smtp host=\"127.0.0.1\" port=\"" + greenMail.getSmtp().getPort() + "\" from=\"fisheye@localhost\"/>"
                + "<security allow-anon=\"true\"><built-in><signup enabled=\"true\"/></built-in></security>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"true\"/>"
                + "<security allow-anon=\"true\"><required-groups/></security><watches enabled=\"true\"/></repository-defaults>"
                + "<repository name=\"rep\"><cvs dir=\"" + cvs.getPath() + "\"/></repository>"
                + "<repository name=\"svn\"><svn url=\"" + svn + "\"><symbolic><trunk regex=\"trunk\" name=\"trunk\"/>"
                + "<branch regex=\"branches/([^/]+)\" name=\"\\1\"/></symbolic></svn></repository></config>", config);
        AppConfig.overrideAppHome(home, home);
        AppConfig.setConfigurationFile(config);
        AppConfig.setTestMode();
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);
        // Users and the admin password are added once the config is started, and each repository
        // is then started by hand.
        cfg.start();
        cfg.getUserManager().addUser("ann", "Ann", "ann@example.com", "secret");
        cfg.getAdminConfig().updateAdminPassword("rootpw");
        // Each repository gets up to 200 checks 100 ms apart, about 20 seconds, to finish its
        // first full scan; if either one does not, the assertion fails the whole class.
        for (String rep : new String[]{"rep", "svn"}) {
            RepositoryHandle h = cfg.getRepositoryManager().getRepository(rep);
            h.start();
            for (int i = 0; i < 200 && !h.getStatus().isDoneFullSlurp(); i++) {
                Thread.sleep(100);
            }
            assertTrue(rep, h.getStatus().isDoneFullSlurp());
        }
        // the control port of the running instance, as Run opens it
        control = new ShutdownService(new InetAddrPort(controlBind), InstanceLock.acquireLock());
        control.start();

        // the web application's servlets and pages, without the licence gate of its web.xml's filter
        File webXml = new File(home, "web.xml");
        StringBuilder sb = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                + "<filter><filter-name>webwork</filter-name><filter-class>com.opensymphony.webwork.dispatcher.FilterDispatcher</filter-class></filter>"
                + "<filter><filter-name>preferences</filter-name><filter-class>" + Preferences.class.getName() + "</filter-class></filter>"
                + "<filter-mapping><filter-name>preferences</filter-name><url-pattern>/browse/*</url-pattern></filter-mapping>"
                + "<filter-mapping><filter-name>webwork</filter-name><url-pattern>*.do</url-pattern><dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>"
                + "<servlet><servlet-name>login</servlet-name><servlet-class>" + LoginServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>signup</servlet-name><servlet-class>" + SignupServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>actions</servlet-name><servlet-class>" + ActionDispatcherServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>api</servlet-name><servlet-class>" + ApiImplementation.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>login</servlet-name><url-pattern>/login</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>signup</servlet-name><url-pattern>/signup</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/rest/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/xmlrpc</url-pattern></servlet-mapping>");
        // Each action prefix, with any path below it, goes to the single action dispatcher
        // servlet.
        for (String action : new String[]{"browse", "changelog", "rdiff", "author", "qsearch", "chart"}) {
            sb.append("<servlet-mapping><servlet-name>actions</servlet-name><url-pattern>/").append(action).append("/*</url-pattern></servlet-mapping>");
        }
        IOHelper.copyStringToFile(sb.append("</web-app>").toString(), webXml);

        server = new Server();
        local = new LocalConnector();
        server.addConnector(local);
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        server.setHandler(contexts);
        // Pages come from the module's webapp folder at the root path, and the generated
        // descriptor is used in place of that folder's own web.xml.
        FishEyeWebApplicationContext ctx = new FishEyeWebApplicationContext(contexts, new File("src/main/webapp").getAbsolutePath(), "/");
        ctx.setDescriptor(webXml.getPath());
        ctx.setTempDirectory(tmp.newFolder("work"));
        // WebWork's tag library found in its jar as the launcher's class loader would, and its
        // actions built plainly (the web application's Spring context is left out)
        ctx.setClassLoader(new java.net.URLClassLoader(new java.net.URL[]{com.opensymphony.webwork.dispatcher.FilterDispatcher.class.getProtectionDomain().getCodeSource().getLocation()},
                BrowseJobsTest.class.getClassLoader()));
        server.start();
        com.opensymphony.xwork.ObjectFactory.setObjectFactory(new com.opensymphony.xwork.ObjectFactory() { });
    }

    /** The TotalityFilter's step past its licence gate that sets the preferences a request's parameters name. */
    public static class Preferences implements Filter {
        public void init(FilterConfig config) {
        }

        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            // Preferences are set before the rest of the chain runs, so the page that handles the
            // request sees them.
            PreferenceManager.doFilter((HttpServletRequest) req, (HttpServletResponse) resp);
            chain.doFilter(req, resp);
        }

        public void destroy() {
        }
    }

    /**
     * Opens a commit editor at the repository root. The caller edits inside that root and must
     * finish with svnClose, which closes the root opened here and then the edit, creating one
     * revision.
     */
    private static ISVNEditor svnCommit(SVNURL url, String message) throws Exception {
        ISVNEditor e = SVNRepositoryFactory.create(url).getCommitEditor(message, null);
        e.openRoot(-1);
        return e;
    }

    private static void svnClose(ISVNEditor e) throws Exception {
        e.closeDir();
        e.closeEdit();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // server is null when startServer failed before creating it.
        if (server != null) {
            server.stop();
        }
        // stops the repositories and closes the database
        control.shutdown();
        greenMail.stop();
    }

    /**
     * Sent as HTTP/1.0 with no keep-alive, so each request gets one complete response.
     */
    private static String get(String uri) throws Exception {
        return send("GET " + uri + " HTTP/1.0\r\n\r\n");
    }

    private static String send(String request) throws Exception {
        // The server answers with HTTP/1.1 status lines even though requests say HTTP/1.0, which
        // is the text lastIndexOf looks for.
        String all = local.getResponses(request);
        // the local connector hands back every response so far: the last one is this request's
        return all.substring(all.lastIndexOf("HTTP/1.1 "));
    }

    /** A request in the session of the cookie (or none), with a body when one is given. */
    private static String send(String method, String uri, String cookie, String type, String body) throws Exception {
        // Content-Length counts characters, which equals the byte count only for the single-byte
        // bodies these tests send.
        return send(method + " " + uri + " HTTP/1.0\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n") + "\r\n" + (body == null ? "" : body));
    }

    private static String post(String uri, String cookie, String form) throws Exception {
        return send("POST", uri, cookie, "application/x-www-form-urlencoded", form);
    }

    private static String sessionCookie(String response) {
        // Takes the JSESSIONID name=value pair from a Set-Cookie header so it can be sent back
        // unchanged as a Cookie header; the response must set one.
        Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=[^;\r\n]*)").matcher(response);
        assertTrue(response, m.find());
        return m.group(1);
    }

    /** A session logged in to admin with the root password. */
    private static String admin() throws Exception {
        // Fetching the login form first creates the session the password post belongs to. A good
        // password redirects and sets a cookie, and later admin requests must carry that cookie.
        String cookie = sessionCookie(get("/admin/login!default.do"));
        String in = post("/admin/login.do", cookie, "adminPassword=rootpw");
        assertTrue(in, in.startsWith("HTTP/1.1 302"));
        return sessionCookie(in);
    }

    /** The body of a 200 response, as bytes. */
    private static byte[] getBody(String uri) throws Exception {
        // Works on raw bytes so that image and zip bodies stay intact. ISO-8859-1 maps each byte
        // to one char, so positions found in the text are byte offsets into all.
        byte[] all = local.getResponses(new ByteArrayBuffer("GET " + uri + " HTTP/1.0\r\n\r\n"), false).asArray();
        String text = new String(all, "ISO-8859-1");
        int start = text.lastIndexOf("HTTP/1.1 ");
        // The + 4 skips the blank line that ends the headers.
        int body = text.indexOf("\r\n\r\n", start) + 4;
        assertTrue(text.substring(start, body), text.startsWith("HTTP/1.1 200", start));
        return Arrays.copyOfRange(all, body, all.length);
    }

    /** The PNG is drawn: it holds more than one colour. */
    private static void assertDrawn(byte[] png) throws Exception {
        // Collects every distinct pixel colour; a blank canvas would give exactly one.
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
        // A wrong password stays on a 200 page showing the error, while the right one redirects to
        // the given origUrl.
        String wrong = get("/login?username=ann&password=nope");
        assertPage(wrong, "Password incorrect or unknown user");
        String right = get("/login?username=ann&password=secret&origUrl=/browse/rep");
        assertTrue(right, right.startsWith("HTTP/1.1 302") && right.contains("/browse/rep"));
    }

    @Test
    public void signupCreatesTheUserAndLogsThemIn() throws Exception {
        // The login page links to sign-up. Sign-up refuses a taken name, a blank name (a plus is a
        // URL-encoded space) and mismatched passwords, each on a 200 page.
        assertPage(get("/login"), "/signup");
        assertPage(post("/signup", null, "username=ann&password=pw&password2=pw"), "is taken");
        assertPage(post("/signup", null, "username=+&password=pw&password2=pw"), "name is required");
        assertPage(post("/signup", null, "username=sam&password=pw&password2=px"), "do not match");
        // A valid sign-up redirects with a session cookie and stores the display name, and the new
        // user can log in straight away.
        String done = post("/signup", null, "username=sam&displayName=Sam+Hill&email=sam%40example.com&password=pw&password2=pw");
        assertTrue(done, done.startsWith("HTTP/1.1 302") && done.contains("JSESSIONID"));
        assertEquals("Sam Hill", AppConfig.getsConfig().getUserManager().getUser("sam").getDisplayName());
        assertTrue(get("/login?username=sam&password=pw").startsWith("HTTP/1.1 302"));
    }

    @Test
    public void adminLoginFormShowsUntilTheRightPassword() throws Exception {
        // An admin page without a session redirects to the login form and starts a session, whose
        // cookie the following requests carry.
        String toLogin = get("/admin/sysinfo.do");
        assertTrue(toLogin, toLogin.startsWith("HTTP/1.1 302") && toLogin.contains("/admin/login!default.do"));
        String cookie = sessionCookie(toLogin);
        String form = send("GET", "/admin/login!default.do", cookie, null, null);
        assertPage(form, "name=\"adminPassword\"");
        assertFalse(form, form.contains("incorrect"));
        // A plain GET of the login action, with no password, must not show the error either.
        assertFalse(get("/admin/login.do").contains("incorrect"));
        assertPage(post("/admin/login.do", cookie, "adminPassword=wrong"), "Password incorrect");
        String in = post("/admin/login.do", cookie, "adminPassword=rootpw");
        assertTrue(in, in.startsWith("HTTP/1.1 302") && in.contains("/admin/sysinfo.do"));
        assertPage(send("GET", "/admin/sysinfo.do", sessionCookie(in), null, null), "rep");
    }

    @Test
    public void editFormsShowTheirDefaultViewWithoutErrors() throws Exception {
        String cookie = admin();
        String rep = send("GET", "/admin/editRepository!default.do?rep=0", cookie, null, null);
        assertPage(rep, "name=\"cvs.dir\"");
        // A default view must not show validation messages such as required before anything is
        // submitted.
        assertFalse(rep, rep.contains("required"));
        assertPage(send("GET", "/admin/editUpdaterPolled!default.do?rep=0", cookie, null, null), "name=\"updater.pollPeriod\"");
    }

    private static List<String> zipEntries(InputStream in) throws IOException {
        List<String> names = new ArrayList<String>();
        // Returns entry names in archive order and closes the stream it wraps.
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            names.add(entry.getName());
        }
        zip.close();
        return names;
    }

    @Test
    public void supportPageSavesAndMailsTheBundle() throws Exception {
        // A log file is written first so the bundle has a log to include.
        FileUtils.writeStringToFile(new File(AppConfig.getLogDir(), "fisheye.out"), "Logging started\n", "UTF-8");
        String cookie = admin();
        assertPage(send("GET", "/admin/sysinfo.do", cookie, null, null), "href=\"support!default.do\"");
        assertPage(send("GET", "/admin/support!default.do", cookie, null, null), "name=\"plugins\" value=\"true\" checked");
        // Saving reports the bundle's path on the page. The bundle holds the config and the log at
        // paths relative to the home.
        Matcher saved = Pattern.compile("Saved to ([^<]*)<").matcher(post("/admin/support.do", cookie, "method%3Asave=Save&logs=true&config=true"));
        assertTrue(saved.find());
        assertEquals("[config.xml, var/log/fisheye.out]", zipEntries(new FileInputStream(saved.group(1))).toString());
        // A blank recipient, where the plus is a URL-encoded space, is refused.
        assertPage(post("/admin/support.do", cookie, "to=+&logs=true"), "Please enter a recipient address");
        // The URL-encoded message carries a Subject header, a blank line and a body.
        assertPage(post("/admin/support.do", cookie, "to=help%40example.com&logs=true&config=true&message=Subject%3A+x%0A%0Ait+fails"), "Sent to help@example.com");
        // Waits up to 10 seconds for one message. The mail's second body part must be the zipped
        // bundle, in which the log comes before the config.
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        MimeMultipart mail = (MimeMultipart) greenMail.getReceivedMessages()[0].getContent();
        assertEquals("[fisheye.out, config.xml]", zipEntries(mail.getBodyPart(1).getInputStream()).toString());
    }

    @Test
    public void deleteSelectedUsers() throws Exception {
        UserManager um = AppConfig.getsConfig().getUserManager();
        um.addUser("del1", "D1", "d1@example.com", "pw");
        um.addUser("del2", "D2", "d2@example.com", "pw");
        // Repeating selectedUsers deletes both users in one post, which then redirects.
        String done = post("/admin/userDelete!deleteMultiple.do", admin(), "selectedUsers=del1&selectedUsers=del2");
        assertTrue(done, done.startsWith("HTTP/1.1 302"));
        assertNull(um.getUser("del1"));
        assertNull(um.getUser("del2"));
    }

    @Test
    public void systemAdminUsersAndGroupsAreAddedAndRemoved() throws Exception {
        // The test user joins the devs group before the form adds that group as a system admin
        // group.
        AppConfig.getsConfig().getUserManager().addUserToGroup("ann", "devs");
        String cookie = admin();
        // Each add or remove is a GET that names its button. The result is written to the config
        // file, which is read back as text to find the names as element content.
        assertPage(send("GET", "/admin/editSysAdmins.do?addUsers=ann&addUser=Add", cookie, null, null), "remove");
        assertPage(send("GET", "/admin/editSysAdmins.do?addGroups=devs&addGroup=Add", cookie, null, null), "removeGroups=devs");
        String saved = IOHelper.copyFileToString(AppConfig.getConfigurationFile());
        assertTrue(saved, saved.contains(">ann<") && saved.contains(">devs<"));
        send("GET", "/admin/editSysAdmins.do?removeUser=remove&removeUsers=ann", cookie, null, null);
        send("GET", "/admin/editSysAdmins.do?removeGroup=remove&removeGroups=devs", cookie, null, null);
        saved = IOHelper.copyFileToString(AppConfig.getConfigurationFile());
        assertFalse(saved, saved.contains(">ann<") || saved.contains(">devs<"));
    }

    @Test
    public void configApiPutAddsARepositoryAndChangesItsSecurity() throws Exception {
        String cookie = admin();
        // PUT to /repository/<name> adds the repository from the XML body, disabled, and its
        // directory need not exist.
        String added = send("PUT", "/admin/api/config.do?actionPathInfo=/repository/rep2", cookie, "text/xml",
                "<repository name=\"rep2\" enabled=\"false\"><cvs dir=\"/nonexistent\"/></repository>");
        assertPage(added, "rep2");
        assertTrue(AppConfig.getsConfig().getRepositoryManager().getRepository("rep2") != null);
        // A PUT to the security path replaces that repository's security element and is written
        // through to the config file.
        String sec = send("PUT", "/admin/api/config.do?actionPathInfo=/repository/rep2/security", cookie, "application/x-www-form-urlencoded",
                "<security allow-anon=\"false\"/>");
        assertPage(sec, "allow-anon=\"false\"");
        assertTrue(IOHelper.copyFileToString(AppConfig.getConfigurationFile()).contains("allow-anon=\"false\""));
    }

    @Test
    public void quickSearchBoostsAreSavedOnceAndNonNumbersRefused() throws Exception {
        String cookie = admin();
        assertPage(send("GET", "/admin/quicksearchBoosts.do", cookie, null, null), "returntypePath");
        // Just viewing the boosts page must not write a quicksearch-weights element.
        assertFalse(IOHelper.copyFileToString(AppConfig.getConfigurationFile()).contains("quicksearch-weights"));
        // A non-number is refused with a field error, while a valid post is echoed back as a
        // float.
        assertPage(post("/admin/quicksearchBoosts.do", cookie, "fieldComment=abc"), "Invalid field value for field \"fieldComment\"");
        assertPage(post("/admin/quicksearchBoosts.do", cookie, "returntypePath=2"), "value=\"2.0\"");
        // New Boosts objects read the saved settings, expecting 6 for path results and 3 for tags.
        assertEquals(6f, new Boosts().getBoost(DocTypes.PATH), 0.001f);
        assertEquals(3f, new Boosts().getBoost(DocTypes.TAG), 0.001f);
    }

    @Test
    public void folderListing() throws Exception {
        assertPage(get("/browse/rep/src"), "hello.txt");
    }

    @Test
    public void folderOrderLinksSortTheSubfoldersByNameOrLastCommit() throws Exception {
        // Subfolders are listed by name by default; the last commit link reorders them so trunk,
        // which took the counter commits after the branch was made, comes first.
        String byName = get("/browse/svn");
        assertPage(byName, ">branches<", ">trunk<");
        assertTrue(byName, byName.indexOf(">branches<") < byName.indexOf(">trunk<"));
        String byLastCommit = get(link(byName, "last commit"));
        assertPage(byLastCommit, ">branches<", ">trunk<");
        assertTrue(byLastCommit, byLastCommit.indexOf(">trunk<") < byLastCommit.indexOf(">branches<"));
    }

    @Test
    public void fileHistoryAndContents() throws Exception {
        // The history shows both revisions with the newer log and author, and r=1.1 shows that
        // revision's text rebuilt from the reverse delta.
        assertPage(get("/browse/rep/src/hello.txt"), "1.2", "1.1", "second change", "bob");
        assertPage(get("/browse/rep/src/hello.txt?r=1.1"), "<pre>one\ntwo\n</pre>");
    }

    @Test
    public void diffOfTwoRevisions() throws Exception {
        assertPage(get("/rdiff/rep/src/hello.txt?r1=1.1&r2=1.2"), "--- src/hello.txt\t1.1", "+three");
    }

    private static String link(String page, String text) {
        // Finds the first anchor whose text is exactly the given text and unescapes &amp; so the
        // URL can be requested; the text goes into the regex unquoted, so it must hold no regex
        // metacharacters.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + text + "<").matcher(page);
        assertTrue(text + " in " + page, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    @Test
    public void annotatedViewLinkedFromTheFileView() throws Exception {
        String annotated = get(link(get("/browse/rep/src/hello.txt?r=1.2"), "Annotate"));
        assertPage(annotated, "<tr class=\"annotAge", ">1.1</a></td><td>ann</td><td>1</td><td><pre>one</pre>",
                "<td>2</td><td><pre>two</pre>", ">1.2</a></td><td>bob</td><td>3</td><td><pre>three</pre>");
    }

    @Test
    public void nearHunksMergeAndTheBranchPointDiffsAgainstItsAncestor() throws Exception {
        String diff = get("/rdiff/svn/trunk/a.txt?r1=1&r2=2");
        assertPage(diff, "@@ -2,14 +2,15 @@\n l2\n l3\n l4\n-l5\n+five\n l6\n", " l11\n-l12\n+twelve\n+twelve and a half\n l13\n l14\n l15\n");
        assertEquals(diff, 1, diff.split("@@ -").length - 1);
        // The branch file's diff link compares branch revision 3 with trunk revision 2, its copy
        // source. Only the changed last line shows, with three lines of context, so the hunk
        // starts at 18 and spans 4 lines.
        String branchPoint = get(link(get("/browse/svn/branches/b1/a.txt"), "diff"));
        assertPage(branchPoint, "--- trunk/a.txt\t2\n+++ branches/b1/a.txt\t3\n@@ -18,4 +18,4 @@\n l17\n l18\n l19\n-l20\n+twenty\n");
    }

    @Test
    public void changelogPagesToOlderAndNewerChangeSets() throws Exception {
        // The newest page ends at change 2 and offers no Newer link; Older and Newer links move
        // between the two pages.
        String newest = get("/changelog/svn");
        assertPage(newest, "change 31", "change 2<");
        assertFalse(newest, newest.contains("first svn import") || newest.contains("Newer"));
        String older = get(link(newest, "Older"));
        assertPage(older, "change 1<", "two near edits", "first svn import");
        assertFalse(older, older.contains("change 2<") || older.contains("Older"));
        assertPage(get(link(older, "Newer")), "change 31", "change 2<");
    }

    @Test
    public void dirTreeFragmentLinksKeepTheirQuery() throws Exception {
        // Folder links in the tree fragment must keep the wbauthor query.
        assertPage(get("/browse/rep?dirtreefragrender=1&wbauthor=bob"), "/browse/rep/src?wbauthor=bob\"");
    }

    @Test
    public void quickSearchShowsTheMatchingContent() throws Exception {
        assertPage(get("/qsearch/rep?q=three"), "<pre class=\"content\">", "<span class=\"quicksearch-highlight\">three</span>");
    }

    @Test
    public void quickSearchForLinkCarriesTheTermEncoded() throws Exception {
        // The term stays URL-encoded in the returned link, so %26 is not turned into an & that
        // would split the query.
        assertPage(get("/qsearch/rep?type=ajax&q=two%26three"), "\"/qsearch/rep/?q=two%26three\"");
    }

    @Test
    public void changelogAndItsRss() throws Exception {
        assertPage(get("/changelog/rep"), "second change", "first import");
        // Feed options go in the ~ segment before the repository name.
        assertPage(get("/changelog/~rss,feedspan=52w/rep/rss.xml"), "<rss", "second change");
    }

    @Test
    public void authorPage() throws Exception {
        // The author page lists only that author's change sets.
        String page = get("/author/rep/bob");
        assertPage(page, "Author bob", "second change");
        assertFalse(page, page.contains("first import"));
    }

    @Test
    public void optimizeOfAnIndexTheRunningServerHolds() throws Exception {
        // The running server holds the content index's write lock, yet Optimize.mainImpl must
        // return 0 and leave the index optimized.
        RepositoryHandle h = AppConfig.getsConfig().getRepositoryManager().getRepository("rep");
        File index = new File(RepositoryEngine.getCacheDir(h.getCfg()), "idx/content");
        assertTrue(IndexWriter.isLocked(index.getPath()));
        assertEquals(0, Optimize.mainImpl(new String[]{index.getPath()}));
        IndexReader reader = IndexReader.open(index);
        assertTrue(reader.isOptimized());
        reader.close();
    }

    @Test
    public void tarballHoldsTheFolderAtHead() throws Exception {
        // The zip's only entry is the file at head, under a top folder named from the repository
        // and path.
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
    public void chartPageListsTheSelectedNoExtensionOptionOnce() throws Exception {
        // Splitting on the option value gives one more piece than there are matches, so the count
        // shows the selected option appears exactly once.
        String page = get("/chart/~extn=__NO_EXTENSION__/rep/src");
        assertPage(page, "<option value=\"__NO_EXTENSION__\" selected>None</option>");
        assertEquals(page, 1, page.split("value=\"__NO_EXTENSION__\"").length - 1);
    }

    @Test
    public void restAndXmlRpcCalls() throws Exception {
        assertPage(get("/api/rest/pathHistory?rep=rep&path=src/hello.txt"), "second change", "first import");
        // The call passes an empty string, then the repository and the path; the response must
        // list the file.
        String call = "<methodCall><methodName>listPaths</methodName><params>"
                + "<param><value><string></string></value></param><param><value><string>rep</string></value></param>"
                + "<param><value><string>src</string></value></param></params></methodCall>";
        assertPage(send("POST /api/xmlrpc HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + call.length() + "\r\n\r\n" + call),
                "<methodResponse>", "hello.txt");
    }

    @Test
    public void restChangesetsNewestFirstAndLimited() throws Exception {
        // Change set ids hold the author between colons, so the order of those markers shows the
        // newest first. maxReturn defaults to 3000 and is echoed back.
        String page = get("/api/rest/changesets?rep=rep&path=src");
        assertPage(page, "<changesets maxReturn=\"3000\"><csids>", ":ann:", ":bob:");
        assertTrue(page, page.indexOf(":bob:") < page.indexOf(":ann:"));
        page = get("/api/rest/changesets?rep=rep&path=src/hello.txt&maxReturn=1");
        assertPage(page, "maxReturn=\"1\"", ":bob:");
        assertFalse(page, page.contains(":ann:"));
        // listChangesets takes the empty string, repository, path, a start and end time, and a
        // limit of 5. The start falls between the two commits, so only the newer change set is
        // expected.
        String call = "<methodCall><methodName>listChangesets</methodName><params>"
                + "<param><value><string></string></value></param><param><value><string>rep</string></value></param>"
                + "<param><value><string>src</string></value></param><param><value><dateTime.iso8601>20260101T12:00:00</dateTime.iso8601></value></param>"
                + "<param><value><dateTime.iso8601>20270101T00:00:00</dateTime.iso8601></value></param><param><value><int>5</int></value></param></params></methodCall>";
        page = send("POST /api/xmlrpc HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + call.length() + "\r\n\r\n" + call);
        assertPage(page, "<i4>5</i4>", ":bob:");
        assertFalse(page, page.contains(":ann:"));
    }

    @Test
    public void restTagsOfARevision() throws Exception {
        // REL_1 tags revision 1.1 only, so 1.2 must not list it.
        assertPage(get("/api/rest/tags?rep=rep&path=src/hello.txt&rev=1.1"), "<string>REL_1</string>");
        assertFalse(get("/api/rest/tags?rep=rep&path=src/hello.txt&rev=1.2").contains("REL_1"));
    }

    @Test
    public void restChangesetBounds() throws Exception {
        String page = get("/api/rest/changesetBounds?rep=rep&path=src");
        // first and last name the oldest and newest change sets on MAIN, each carrying its author.
        assertPage(page, "<changesetBounds first=\"MAIN:ann:", "last=\"MAIN:bob:");
    }

    @Test
    public void xmlRpcChangesetReadsAsStructWithRevisionArray() throws Exception {
        // The id is read from the repository's revision cache, so the call asks for a change set
        // known to exist.
        String csid = AppConfig.getsConfig().getRepositoryManager().getRepository("rep").acquireEngine().getRevisionCache()
                .getFileHistory(new Path("src/hello.txt")).getRevision("1.2").getChangeSetId();
        String call = "<methodCall><methodName>getChangeset</methodName><params>"
                + "<param><value><string></string></value></param><param><value><string>rep</string></value></param>"
                + "<param><value><string>" + csid + "</string></value></param></params></methodCall>";
        String page = send("POST /api/xmlrpc HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + call.length() + "\r\n\r\n" + call);
        // Parsing starts at methodResponse so the HTTP headers are skipped, and the first param's
        // value is decoded.
        Element value = new Builder().build(new StringReader(page.substring(page.indexOf("<methodResponse>")))).getRootElement()
                .getFirstChildElement("params").getFirstChildElement("param").getFirstChildElement("value");
        Map changeset = (Map) xmlRpcValue(value);
        assertEquals(csid, changeset.get("csid"));
        assertEquals("second change", changeset.get("log"));
        Map rev = (Map) ((List) changeset.get("revisions")).get(0);
        assertEquals("src/hello.txt", rev.get("path"));
        assertEquals("1.2", rev.get("rev"));
    }

    /** An XML-RPC value as its spec reads it: a struct holds only members, an array only values. */
    private static Object xmlRpcValue(Element value) {
        assertEquals("value", value.getLocalName());
        // The first child of value is the type element, such as struct, array or a scalar type.
        Element typed = value.getChildElements().get(0);
        Elements children = typed.getChildElements();
        if ("struct".equals(typed.getLocalName())) {
            Map<String, Object> struct = new HashMap<String, Object>();
            for (int i = 0; i < children.size(); i++) {
                assertEquals("member", children.get(i).getLocalName());
                struct.put(children.get(i).getFirstChildElement("name").getValue(), xmlRpcValue(children.get(i).getFirstChildElement("value")));
            }
            return struct;
        }
        if ("array".equals(typed.getLocalName())) {
            List<Object> array = new ArrayList<Object>();
            Elements values = typed.getFirstChildElement("data").getChildElements();
            for (int i = 0; i < values.size(); i++) {
                array.add(xmlRpcValue(values.get(i)));
            }
            return array;
        }
        // A scalar must hold no child elements; its text is returned as is, so numbers and dates
        // stay strings.
        assertEquals(0, children.size());
        return typed.getValue();
    }
}
