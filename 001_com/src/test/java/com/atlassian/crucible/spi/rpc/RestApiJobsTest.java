/*
 * Runs the REST API end to end against a real server that is set up once for the class. Setup
 * writes a home directory and a config file into a temporary folder, loads and starts the app
 * config with two users, and brings up the review database and the Spring beans. It then starts an
 * embedded Jetty server on loopback. Each test sends HTTP requests through call and checks status
 * codes, bodies and headers. All tests share one server and one database, so reviews made by one
 * test stay visible to the others, and assertions look for specific names rather than counts.
 */
package com.atlassian.crucible.spi.rpc;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The REST API as the web application serves it past the licence gate: the Jersey servlet of
 * RestApplication behind the CrucibleFilter, on the server's own beans, config and review database,
 * for a user logged in on the session.
 */
public class RestApiJobsTest {
    /**
     * As a class rule, the folder is created before start and deleted after stop, so the home and
     * repository directories last exactly as long as the server.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static ClassPathXmlApplicationContext ctx;
    /**
     * The static context field of SpringContext, made accessible in start so that stop can set it
     * back to null.
     */
    private static Field contextField;
    private static Server server;
    private static String base;

    /** What the login servlet leaves on the session. */
    public static class LoggedIn implements Filter {
        public void init(FilterConfig config) {
        }

        /**
         * On every request, puts a login for the first added user on the session, creating the
         * session when needed, and then passes the request on. No login step or password is
         * involved, so each call reaches the API as that user.
         */
        public void doFilter(ServletRequest rq, ServletResponse rs, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
            ((HttpServletRequest) rq).getSession(true).setAttribute(UserManager.SESSION_KEY, new UserLogin("ann", false));
            chain.doFilter(rq, rs);
        }

        public void destroy() {
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "template").mkdir();
        File cvs = tmp.newFolder("cvs");
        File config = new File(home, "config.xml");
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<security allow-anon=\"true\"><built-in/></security>"
                + "<repository-defaults><linker/><allow/><tarball enabled=\"false\"/>"
                + "<security allow-anon=\"true\"><required-groups/></security><watches enabled=\"true\"/></repository-defaults>"
                + "<repository name=\"rep\"><cvs dir=\"" + cvs.getPath() + "\"/></repository></config>", config);
        // AppConfig gets the home, the file and test mode before the RootConfig is built and
        // loaded from the same file. The loaded config is installed with resetConfig before start,
        // and stop later shuts it down through getsConfig.
        AppConfig.overrideAppHome(home, home);
        AppConfig.setConfigurationFile(config);
        AppConfig.setTestMode();
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);
        cfg.start();
        // The first user is the one LoggedIn puts on the session and the author of every review
        // the tests create; the second is checked by display name and added as a reviewer.
        cfg.getUserManager().addUser("ann", "Ann Lee", "ann@example.com", "secret");
        cfg.getUserManager().addUser("bob", "Bob Ray", "bob@example.com", "secret");
        // The cast fixes which setUp overload receives the null argument.
        HibernateUtil.setUp((Properties) null);
        ctx = new ClassPathXmlApplicationContext("com/evbevex/fisheye/config/applicationContext.xml");
        // no mail here: the notifier would write to the database between two requests
        ((NotificationManager) ctx.getBean("notificationManager")).stopNotifier();
        // The field is written by reflection so that code reading SpringContext gets these beans.
        contextField = SpringContext.class.getDeclaredField("context");
        contextField.setAccessible(true);
        contextField.set(null, ctx);

        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // SESSIONS gives the context session handling, which LoggedIn needs for getSession(true).
        Context context = new Context(server, "/", Context.SESSIONS);
        // Filters apply in the order they are added, so the session user is in place before
        // CrucibleFilter sees the request.
        context.addFilter(LoggedIn.class, "/*", Handler.REQUEST);
        context.addFilter(CrucibleFilter.class, "/*", Handler.REQUEST);
        // Jersey's container over RestApplication answers every path below /rest-service/.
        context.addServlet(new ServletHolder(new ServletContainer(new RestApplication())), "/rest-service/*");
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/rest-service/";
    }

    @AfterClass
    public static void stop() throws Exception {
        // The server stops first, so no request runs while the beans and config close. The static
        // field is then cleared, so code reading SpringContext later does not get this closed
        // context.
        server.stop();
        ctx.close();
        contextField.set(null, null);
        AppConfig.getsConfig().fullShutdown();
    }

    /**
     * Sends one request and returns the status code, body, ETag and Location, in that order; an
     * absent header comes back as the string "null". type goes in Accept and, when there is a
     * body, in Content-Type. headers are name, value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] call(String method, String path, String type, String body, String... headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Accept", type);
        for (int i = 0; i < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            OutputStream os = c.getOutputStream();
            os.write(body.getBytes("UTF-8"));
            os.close();
        }
        int code = c.getResponseCode();
        // getInputStream throws for status 400 and above, so those bodies come from the error
        // stream. That stream is null when the answer has no body, and the body is then empty.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String[]{String.valueOf(code), out.toString("UTF-8"), String.valueOf(c.getHeaderField("ETag")), String.valueOf(c.getHeaderField("Location"))};
    }

    /**
     * Checks the listings in both media types: the CR project in XML, the rep repository with type
     * cvs in JSON, and the users in XML and JSON by user name and by display name.
     */
    @Test
    public void projectsRepositoriesAndUsersAreListedInXmlAndJson() throws Exception {
        String[] projects = call("GET", "projects-v1", "application/xml", null);
        assertEquals(projects[1], "200", projects[0]);
        assertTrue(projects[1], projects[1].contains("<key>CR</key>"));
        String[] repos = call("GET", "repositories-v1", "application/json", null);
        assertTrue(repos[1], repos[1].contains("\"name\":\"rep\"") && repos[1].contains("\"type\":\"cvs\""));
        String[] users = call("GET", "users-v1", "application/xml", null);
        assertTrue(users[1], users[1].contains("<userName>ann</userName>") && users[1].contains("<displayName>Bob Ray</displayName>"));
        assertTrue(call("GET", "users-v1", "application/json", null)[1].contains("\"userName\":\"bob\""));
    }

    /**
     * Takes one review through its life. It is created in JSON, given a reviewer whose name is
     * posted as a plain body, and given a general comment that the details then show. It is then
     * approved, summarised and closed.
     */
    @Test
    public void reviewGetsAReviewerAndACommentAndIsClosedInJsonAndXml() throws Exception {
        String[] created = call("POST", "reviews-v1", "application/json",
                "{\"createReview\":{\"reviewData\":{\"projectKey\":\"CR\",\"name\":\"Close me\",\"author\":{\"userName\":\"ann\"}}}}");
        assertEquals(created[1], "201", created[0]);
        // The id is the last segment of the Location header, so .../reviews-v1/CR-5 gives CR-5.
        String id = created[3].substring(created[3].lastIndexOf('/') + 1);
        assertEquals("204", call("POST", "reviews-v1/" + id + "/reviewers", "application/xml", "bob")[0]);
        assertTrue(call("GET", "reviews-v1/" + id + "/reviewers", "application/json", null)[1].contains("\"userName\":\"bob\""));
        String[] comment = call("POST", "reviews-v1/" + id + "/comments", "application/xml",
                "<generalCommentData><message>Looks wrong</message></generalCommentData>");
        assertEquals(comment[1], "201", comment[0]);
        assertTrue(call("GET", "reviews-v1/" + id + "/details", "application/xml", null)[1].contains("<message>Looks wrong</message>"));

        // These transition answers are not asserted; only the state and summary after close are.
        call("POST", "reviews-v1/" + id + "/transition?action=action:approveReview", "application/xml", null);
        call("POST", "reviews-v1/" + id + "/transition?action=action:summarizeReview", "application/xml", null);
        String[] closed = call("POST", "reviews-v1/" + id + "/close", "application/json", "{\"closeReviewSummary\":{\"summary\":\"done\"}}");
        assertTrue(closed[1], closed[1].contains("\"state\":\"CLOSED\"") && closed[1].contains("\"summary\":\"done\""));
    }

    /**
     * term=LOGIN finds a review whose name has login in lower case, so the term matches regardless
     * of case.
     */
    @Test
    public void reviewCreatedThroughTheApiIsFoundByTermAndCachedUntilTheNextChange() throws Exception {
        String[] created = call("POST", "reviews-v1", "application/xml", "<createReview><reviewData><projectKey>CR</projectKey>"
                + "<name>Fix the login page</name><author><userName>ann</userName></author></reviewData></createReview>");
        assertEquals(created[1], "201", created[0]);
        String[] found = call("GET", "search-v1/reviews?term=LOGIN", "application/json", null);
        assertEquals("200", found[0]);
        assertTrue(found[1], found[1].contains("\"name\":\"Fix the login page\""));
        assertFalse(call("GET", "search-v1/reviews?term=nothing", "application/xml", null)[1].contains("<reviewData>"));

        // Sending the first answer's ETag gives 304 while nothing has changed. After another
        // review is created, one that does not even match the term, the same ETag gives 200.
        assertEquals("304", call("GET", "search-v1/reviews?term=LOGIN", "application/json", null, "If-None-Match", found[2])[0]);
        call("POST", "reviews-v1", "application/xml", "<createReview><reviewData><projectKey>CR</projectKey>"
                + "<name>Another</name><author><userName>ann</userName></author></reviewData></createReview>");
        assertEquals("200", call("GET", "search-v1/reviews?term=LOGIN", "application/json", null, "If-None-Match", found[2])[0]);

        // An unknown review answers 404, with its id in the body.
        String[] missing = call("GET", "reviews-v1/CR-999", "application/xml", null);
        assertEquals("404", missing[0]);
        assertTrue(missing[1], missing[1].contains("CR-999"));
    }

    /**
     * A negative maxReturn answers 200 with no reviews. After the abandonReview transition the
     * review is in state DEAD, and neither its name term nor the lower-case project key finds it
     * any more.
     */
    @Test
    public void abandonedReviewIsNoLongerFoundByTermAndANegativeMaxReturnFindsNone() throws Exception {
        String[] created = call("POST", "reviews-v1", "application/xml", "<createReview><reviewData><projectKey>CR</projectKey>"
                + "<name>Drop the old pager</name><author><userName>ann</userName></author></reviewData></createReview>");
        assertEquals(created[1], "201", created[0]);
        String id = created[3].substring(created[3].lastIndexOf('/') + 1);
        assertTrue(call("GET", "search-v1/reviews?term=pager", "application/xml", null)[1].contains("<name>Drop the old pager</name>"));
        String[] none = call("GET", "search-v1/reviews?term=pager&maxReturn=-1", "application/xml", null);
        assertEquals(none[1], "200", none[0]);
        assertFalse(none[1], none[1].contains("<reviewData>"));

        String[] abandoned = call("POST", "reviews-v1/" + id + "/transition?action=action:abandonReview", "application/xml", null);
        assertTrue(abandoned[1], abandoned[1].contains("<state>DEAD</state>"));
        String[] byName = call("GET", "search-v1/reviews?term=pager", "application/xml", null);
        assertFalse(byName[1], byName[1].contains("Drop the old pager"));
        String[] byProject = call("GET", "search-v1/reviews?term=cr", "application/xml", null);
        assertFalse(byProject[1], byProject[1].contains("Drop the old pager"));
    }
}
