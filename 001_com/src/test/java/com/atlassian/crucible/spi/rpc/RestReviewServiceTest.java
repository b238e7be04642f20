/*
 * Serves the review REST resource through Jersey on an embedded Jetty server on loopback. The
 * ReviewService behind the resource is a dynamic proxy whose handler keeps reviews, reviewers and
 * comments in memory. Each test speaks HTTP through call and asserts status codes, bodies and the
 * Location and ETag headers. All tests share the one static handler and its counter, so reviews
 * pile up across tests, and ids depend on the order the tests run in.
 */
package com.atlassian.crucible.spi.rpc;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The review REST resource served by Jersey on loopback, over a review service kept in memory.
 */
public class RestReviewServiceTest {
    private static Server server;
    /**
     * Ends in reviews-v1, so the paths passed to call are empty or start with '/' or '?'.
     */
    private static String base;

    /** The review service the resource wraps: reviews, reviewers and general comments in maps. */
    static class Reviews implements InvocationHandler {
        /**
         * Keyed by review id, such as CR-1. createReview fills all three maps, so a reviewer list
         * and a comment list exist for every created id.
         */
        final Map<String, ReviewData> reviews = new HashMap<String, ReviewData>();
        final Map<String, List<String>> reviewers = new HashMap<String, List<String>>();
        final Map<String, List<GeneralCommentData>> comments = new HashMap<String, List<GeneralCommentData>>();
        /**
         * One counter numbers both reviews and comments: creating CR-1 and then a comment gives
         * CMT:2 and leaves next at 3.
         */
        int next = 1;

        /**
         * Looks up the id inside the PermId argument. An unknown id throws NotFoundException with
         * the id in its message, and the missing-review test expects that id back in the 404 body.
         */
        ReviewData find(Object id) {
            ReviewData r = reviews.get(((PermId) id).getId());
            if (r == null) {
                throw new NotFoundException("Review " + ((PermId) id).getId() + " not found");
            }
            return r;
        }

        /**
         * Builds a new ReviewData that copies r's project, name, description and people, with the
         * given id, summary and state.
         */
        ReviewData withState(ReviewData r, String id, String summary, ReviewData.State state) {
            return new ReviewData(r.getProjectKey(), r.getName(), r.getDescription(), r.getAuthor(), r.getModerator(),
                    r.getCreator(), new PermId<ReviewData>(id), summary, state, false, 1, null, null);
        }

        /**
         * Every ReviewService method called on the proxy lands here and is chosen by name alone,
         * with arguments read by position. Any other method throws UnsupportedOperationException.
         */
        public Object invoke(Object proxy, Method m, Object[] a) {
            String name = m.getName();
            if (name.equals("createReview")) {
                String id = "CR-" + next++;
                reviews.put(id, withState((ReviewData) a[0], id, null, ReviewData.State.DRAFT));
                reviewers.put(id, new ArrayList<String>());
                comments.put(id, new ArrayList<GeneralCommentData>());
                return reviews.get(id);
            }
            if (name.equals("getReview")) {
                ReviewData r = find(a[0]);
                // a[1] asks for the detailed form, which adds the review's general comments.
                if (!(Boolean) a[1]) {
                    return r;
                }
                return new DetailedReviewData(r, null, null, new Comments(comments.get(r.getPermaId().getId())), null, null, null);
            }
            if (name.equals("addReviewers")) {
                find(a[0]);
                // find above runs only as a check. Each name is trimmed before it is stored, so a
                // name that arrives with a leading space is stored without it.
                for (String user : (String[]) a[1]) {
                    reviewers.get(((PermId) a[0]).getId()).add(user.trim());
                }
                return null;
            }
            if (name.equals("getAllReviewers")) {
                List<ReviewerData> result = new ArrayList<ReviewerData>();
                for (String user : reviewers.get(find(a[0]).getPermaId().getId())) {
                    result.add(new ReviewerData(user, user, false));
                }
                return result;
            }
            if (name.equals("addGeneralComment") || name.equals("addReply")) {
                GeneralCommentData in = (GeneralCommentData) a[1];
                // Both kinds of comment take the next shared number; only the message and the user
                // come from the request.
                GeneralCommentData c = new GeneralCommentData(new PermId<CommentData>("CMT:" + next++), in.getMessage(), in.getUser(), null, false);
                if (name.equals("addGeneralComment")) {
                    comments.get(find(a[0]).getPermaId().getId()).add(c);
                } else {
                    // A reply looks for its parent among the comments of every review.
                    for (List<GeneralCommentData> l : comments.values()) {
                        for (GeneralCommentData parent : l) {
                            if (parent.getPermId().equals(a[0])) {
                                parent.getReplies().add(c);
                            }
                        }
                    }
                }
                return c;
            }
            if (name.equals("closeReviewWithSummary")) {
                ReviewData r = find(a[0]);
                // Replaces the stored review with a CLOSED copy that carries the summary.
                reviews.put(r.getPermaId().getId(), withState(r, r.getPermaId().getId(), (String) a[1], ReviewData.State.CLOSED));
                return reviews.get(r.getPermaId().getId());
            }
            throw new UnsupportedOperationException(name);
        }
    }

    /**
     * The single handler that App's proxy and the tests share; the tests read its counter
     * directly.
     */
    static final Reviews REVIEWS = new Reviews();

    public static class App extends Application {
        public Set<Object> getSingletons() {
            Set<Object> s = new HashSet<Object>();
            // The resource works on a proxy of ReviewService whose calls all go to REVIEWS.
            s.add(new RestReviewService((ReviewService) Proxy.newProxyInstance(ReviewService.class.getClassLoader(),
                    new Class[]{ReviewService.class}, REVIEWS)));
            s.add(new IllegalArgumentExceptionMapper());
            try {
                s.add(new XMLJAXBContextResolver());
                s.add(new JSONJAXBContextResolver());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return s;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets the socket take a free port; getLocalPort after start reads the one it took.
        connector.setPort(0);
        server.addConnector(connector);
        Context context = new Context(server, "/", Context.SESSIONS);
        context.addServlet(new ServletHolder(new ServletContainer(new App())), "/rest-service/*");
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/rest-service/reviews-v1";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Same as a plain request helper, but it returns Location third and ETag fourth.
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
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return new String[]{String.valueOf(code), out.toString("UTF-8"), String.valueOf(c.getHeaderField("Location")), String.valueOf(c.getHeaderField("ETag"))};
    }

    /**
     * The title goes into the XML unescaped, so it must contain no markup characters. The returned
     * id is the last segment of the Location header.
     */
    private static String createReview(String title) throws Exception {
        String[] r = call("POST", "", "application/xml", "<createReview><reviewData><projectKey>CR</projectKey><name>" + title
                + "</name><author><userName>ann</userName></author></reviewData></createReview>");
        assertEquals("201", r[0]);
        return r[2].substring(r[2].lastIndexOf('/') + 1);
    }

    @Test
    public void reviewIsCreatedCommentedAndClosedInXmlAndJson() throws Exception {
        String id = createReview("Fix login");
        assertTrue(id.startsWith("CR-"));

        // Two comma-separated names in one body answer 204, and both names then appear in the JSON
        // list.
        assertEquals("204", call("POST", "/" + id + "/reviewers", "application/xml", "bob, carol")[0]);
        String[] reviewers = call("GET", "/" + id + "/reviewers", "application/json", null);
        assertTrue(reviewers[1], reviewers[1].contains("\"userName\":\"bob\"") && reviewers[1].contains("\"userName\":\"carol\""));

        String[] comment = call("POST", "/" + id + "/comments", "application/xml",
                "<generalCommentData><message>Looks wrong</message></generalCommentData>");
        assertEquals("201", comment[0]);
        // If this test runs first, the review is CR-1 and the comment CMT:2, and next is left at
        // 3, so next - 1 is 2. With other tests before it, the numbers shift, but the last number
        // handed out is still the comment's.
        assertTrue(comment[2], comment[2].endsWith("/" + id + "/comments/CMT:" + (REVIEWS.next - 1)));
        assertTrue(comment[1], comment[1].contains("<message>Looks wrong</message>"));

        String[] closed = call("POST", "/" + id + "/close", "application/json", "{\"closeReviewSummary\":{\"summary\":\"done\"}}");
        assertEquals("200", closed[0]);
        assertTrue(closed[1], closed[1].contains("\"state\":\"CLOSED\"") && closed[1].contains("\"summary\":\"done\""));
    }

    @Test
    public void unchangedReviewAnswersNotModified() throws Exception {
        String id = createReview("Cache me");
        String[] first = call("GET", "/" + id, "application/xml", null);
        assertEquals("200", first[0]);
        // The ETag from the first answer gives 304, while an ETag that differs, here "other",
        // gives 200.
        assertEquals("304", call("GET", "/" + id, "application/xml", null, "If-None-Match", first[3])[0]);
        assertEquals("200", call("GET", "/" + id, "application/xml", null, "If-None-Match", "\"other\"")[0]);
    }

    @Test
    public void missingReviewAnswersNotFound() throws Exception {
        String[] r = call("GET", "/CR-999", "application/xml", null);
        assertEquals("404", r[0]);
        assertTrue(r[1], r[1].contains("CR-999"));
    }

    @Test
    public void badInputAnswersBadRequest() throws Exception {
        // An empty createReview element answers 400 with an XML error body holding the code
        // IllegalArgument and the message. A state of Closed on the list answers 400 in JSON.
        String[] empty = call("POST", "", "application/xml", "<createReview/>");
        assertEquals("400", empty[0]);
        assertTrue(empty[1], empty[1].contains("<code>IllegalArgument</code>") && empty[1].contains("CreateReview requires a ReviewData"));
        String[] state = call("GET", "?state=Closed", "application/json", null);
        assertEquals("400", state[0]);
        assertTrue(state[1], state[1].contains("\"code\":\"IllegalArgument\""));
    }

    @Test
    public void replyToCommentOfAnotherReviewIsRefused() throws Exception {
        String a = createReview("A");
        String b = createReview("B");
        String[] comment = call("POST", "/" + a + "/comments", "application/xml", "<generalCommentData><message>x</message></generalCommentData>");
        String cid = comment[2].substring(comment[2].lastIndexOf('/') + 1);
        String reply = "<generalCommentData><message>y</message></generalCommentData>";
        // cid comes from the comment's Location, like CMT:4. The reply answers 404 under the other
        // review and 201 under its own. The stub's reply branch never looks at the review, so the
        // refusal comes from the resource.
        assertEquals("404", call("POST", "/" + b + "/comments/" + cid + "/replies", "application/xml", reply)[0]);
        assertEquals("201", call("POST", "/" + a + "/comments/" + cid + "/replies", "application/xml", reply)[0]);
    }
}
