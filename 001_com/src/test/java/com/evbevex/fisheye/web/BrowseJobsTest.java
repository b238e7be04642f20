package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.api.ApiImplementation;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.search.quicksearch2.Boosts;
import com.evbevex.fisheye.search.quicksearch2.DocTypes;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
                + "<security allow-anon=\"true\"><built-in><signup enabled=\"true\"/></built-in></security>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/>"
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
        cfg.getAdminConfig().updateAdminPassword("rootpw");
        RepositoryHandle h = cfg.getRepositoryManager().getRepository("rep");
        h.start();
        for (int i = 0; i < 200 && !h.getStatus().isDoneFullSlurp(); i++) {
            Thread.sleep(100);
        }
        assertTrue(h.getStatus().isDoneFullSlurp());

        // the web application's servlets and pages, without the licence gate of its web.xml's filter
        File webXml = new File(home, "web.xml");
        StringBuilder sb = new StringBuilder("<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">"
                + "<filter><filter-name>webwork</filter-name><filter-class>com.opensymphony.webwork.dispatcher.FilterDispatcher</filter-class></filter>"
                + "<filter-mapping><filter-name>webwork</filter-name><url-pattern>*.do</url-pattern><dispatcher>REQUEST</dispatcher><dispatcher>FORWARD</dispatcher></filter-mapping>"
                + "<servlet><servlet-name>login</servlet-name><servlet-class>" + LoginServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>signup</servlet-name><servlet-class>" + SignupServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>actions</servlet-name><servlet-class>" + ActionDispatcherServlet.class.getName() + "</servlet-class></servlet>"
                + "<servlet><servlet-name>api</servlet-name><servlet-class>" + ApiImplementation.class.getName() + "</servlet-class></servlet>"
                + "<servlet-mapping><servlet-name>login</servlet-name><url-pattern>/login</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>signup</servlet-name><url-pattern>/signup</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/rest/*</url-pattern></servlet-mapping>"
                + "<servlet-mapping><servlet-name>api</servlet-name><url-pattern>/api/xmlrpc</url-pattern></servlet-mapping>");
        for (String action : new String[]{"browse", "changelog", "rdiff", "author"}) {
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
        // WebWork's actions built plainly (the web application's Spring context is left out), and
        // its tag library found in its jar as the launcher's class loader would
        com.opensymphony.webwork.config.Configuration.set("webwork.objectFactory", com.opensymphony.xwork.ObjectFactory.class.getName());
        ctx.setExtraClasspath(com.opensymphony.webwork.dispatcher.FilterDispatcher.class.getProtectionDomain().getCodeSource().getLocation().getPath());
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

    /** A request in the session of the cookie (or none), with a body when one is given. */
    private static String send(String method, String uri, String cookie, String type, String body) throws Exception {
        return send(method + " " + uri + " HTTP/1.0\r\n" + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "" : "Content-Type: " + type + "\r\nContent-Length: " + body.length() + "\r\n") + "\r\n" + (body == null ? "" : body));
    }

    private static String post(String uri, String cookie, String form) throws Exception {
        return send("POST", uri, cookie, "application/x-www-form-urlencoded", form);
    }

    private static String sessionCookie(String response) {
        Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=[^;\r\n]*)").matcher(response);
        assertTrue(response, m.find());
        return m.group(1);
    }

    /** A session logged in to admin with the root password. */
    private static String admin() throws Exception {
        String cookie = sessionCookie(get("/admin/login!default.do"));
        assertTrue(post("/admin/login.do", cookie, "adminPassword=rootpw").startsWith("HTTP/1.1 302"));
        return cookie;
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
    public void signupCreatesTheUserAndLogsThemIn() throws Exception {
        assertPage(get("/login"), "/signup");
        assertPage(post("/signup", null, "username=ann&password=pw&password2=pw"), "is taken");
        assertPage(post("/signup", null, "username=+&password=pw&password2=pw"), "name is required");
        assertPage(post("/signup", null, "username=sam&password=pw&password2=px"), "do not match");
        String done = post("/signup", null, "username=sam&displayName=Sam+Hill&email=sam%40example.com&password=pw&password2=pw");
        assertTrue(done, done.startsWith("HTTP/1.1 302") && done.contains("JSESSIONID"));
        assertEquals("Sam Hill", AppConfig.getsConfig().getUserManager().getUser("sam").getDisplayName());
        assertTrue(get("/login?username=sam&password=pw").startsWith("HTTP/1.1 302"));
    }

    @Test
    public void adminLoginFormShowsUntilTheRightPassword() throws Exception {
        String toLogin = get("/admin/sysinfo.do");
        assertTrue(toLogin, toLogin.startsWith("HTTP/1.1 302") && toLogin.contains("/admin/login!default.do"));
        String cookie = sessionCookie(toLogin);
        String form = send("GET", "/admin/login!default.do", cookie, null, null);
        assertPage(form, "name=\"adminPassword\"");
        assertFalse(form, form.contains("incorrect"));
        assertFalse(get("/admin/login.do").contains("incorrect"));
        assertPage(post("/admin/login.do", cookie, "adminPassword=wrong"), "Password incorrect");
        String in = post("/admin/login.do", cookie, "adminPassword=rootpw");
        assertTrue(in, in.startsWith("HTTP/1.1 302") && in.contains("/admin/sysinfo.do"));
        assertPage(send("GET", "/admin/sysinfo.do", cookie, null, null), "rep");
    }

    @Test
    public void editFormsShowTheirDefaultViewWithoutErrors() throws Exception {
        String cookie = admin();
        String rep = send("GET", "/admin/editRepository!default.do?rep=0", cookie, null, null);
        assertPage(rep, "name=\"cvs.dir\"");
        assertFalse(rep, rep.contains("required"));
        assertPage(send("GET", "/admin/editUpdaterPolled!default.do?rep=0", cookie, null, null), "name=\"updater.pollPeriod\"");
    }

    @Test
    public void deleteSelectedUsers() throws Exception {
        UserManager um = AppConfig.getsConfig().getUserManager();
        um.addUser("del1", "D1", "d1@example.com", "pw");
        um.addUser("del2", "D2", "d2@example.com", "pw");
        String done = post("/admin/userDelete!deleteMultiple.do", admin(), "selectedUsers=del1&selectedUsers=del2");
        assertTrue(done, done.startsWith("HTTP/1.1 302"));
        assertNull(um.getUser("del1"));
        assertNull(um.getUser("del2"));
    }

    @Test
    public void systemAdminUsersAndGroupsAreAddedAndRemoved() throws Exception {
        AppConfig.getsConfig().getUserManager().addUserToGroup("ann", "devs");
        String cookie = admin();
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
        String added = send("PUT", "/admin/api/config.do?actionPathInfo=/repository/rep2", cookie, "text/xml",
                "<repository name=\"rep2\" enabled=\"false\"><cvs dir=\"/nonexistent\"/></repository>");
        assertPage(added, "rep2");
        assertTrue(AppConfig.getsConfig().getRepositoryManager().getRepository("rep2") != null);
        String sec = send("PUT", "/admin/api/config.do?actionPathInfo=/repository/rep2/security", cookie, "application/x-www-form-urlencoded",
                "<security allow-anon=\"false\"/>");
        assertPage(sec, "allow-anon=\"false\"");
        assertTrue(IOHelper.copyFileToString(AppConfig.getConfigurationFile()).contains("allow-anon=\"false\""));
    }

    @Test
    public void quickSearchBoostsAreSavedOnceAndNonNumbersRefused() throws Exception {
        String cookie = admin();
        assertPage(send("GET", "/admin/quicksearchBoosts.do", cookie, null, null), "returntypePath");
        assertFalse(IOHelper.copyFileToString(AppConfig.getConfigurationFile()).contains("quicksearch-weights"));
        assertPage(post("/admin/quicksearchBoosts.do", cookie, "fieldComment=abc"), "Invalid field value for field \"fieldComment\"");
        assertPage(post("/admin/quicksearchBoosts.do", cookie, "returntypePath=2"), "value=\"2.0\"");
        assertEquals(6f, new Boosts().getBoost(DocTypes.PATH), 0.001f);
        assertEquals(3f, new Boosts().getBoost(DocTypes.TAG), 0.001f);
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
    public void restAndXmlRpcCalls() throws Exception {
        assertPage(get("/api/rest/pathHistory?rep=rep&path=src/hello.txt"), "second change", "first import");
        String call = "<methodCall><methodName>listPaths</methodName><params>"
                + "<param><value><string></string></value></param><param><value><string>rep</string></value></param>"
                + "<param><value><string>src</string></value></param></params></methodCall>";
        assertPage(send("POST /api/xmlrpc HTTP/1.0\r\nContent-Type: text/xml\r\nContent-Length: " + call.length() + "\r\n\r\n" + call),
                "<methodResponse>", "hello.txt");
    }
}
