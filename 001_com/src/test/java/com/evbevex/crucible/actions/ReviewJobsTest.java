/*
 * Runs the review module's actions and pages against one server built for the whole class. start
 * makes an application home from the template, a CVS repository of one RCS file, a GreenMail SMTP
 * server on a free loopback port, and a config.xml that joins them. It starts the config, adds
 * users ann, rob and otto, waits for the scan and keeps the newest change set id. The bootstrap
 * Spring context goes into SpringContext's static field, and Jetty serves the web application
 * through an in-process connector. Tests drive actions through run, or pages through get.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.actions.comment.ReplyAjaxAction;
import com.evbevex.crucible.actions.comment.RevisionCommentAjaxAction;
import com.evbevex.crucible.actions.admin.project.ProjectOperationAction;
import com.evbevex.crucible.actions.admin.project.SaveProjectAction;
import com.evbevex.crucible.actions.create.AddFileAction;
import com.evbevex.crucible.actions.create.AddPatchAction;
import com.evbevex.crucible.actions.create.CreateBlankReviewAction;
import com.evbevex.crucible.actions.create.CreateReviewFromChangesetAction;
import com.evbevex.crucible.actions.create.EditBrowseAction;
import com.evbevex.crucible.actions.create.EditReviewDetailsAction;
import com.evbevex.crucible.actions.create.EditSearchAction;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.impl.DefaultProjectManager;
import com.evbevex.crucible.notification.DeliverySchedule;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.io.IOHelper;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.UserLogin;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.web.jetty.FishEyeWebApplicationContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.opensymphony.webwork.dispatcher.FilterDispatcher;
import com.opensymphony.xwork.ActionSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.LocalConnector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.handler.ContextHandlerCollection;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The review module's jobs through their WebWork actions, behind the licence gate: each action runs
 * inside the CrucibleFilter as a logged-in user, on a scanned CVS repository, the review database
 * and a loopback SMTP server; the pages are served through the web application's own web.xml.
 */
public class ReviewJobsTest {
    /**
     * A class rule, so one folder serves every test, since the home, the repository and the server
     * live across them all.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final String RCS =
            "head\t1.2;\naccess;\nsymbols;\nlocks; strict;\ncomment\t@# @;\n\n\n"
            + "1.2\ndate\t2026.01.02.10.00.00;\tauthor bob;\tstate Exp;\nbranches;\nnext\t1.1;\n\n"
            + "1.1\ndate\t2026.01.01.10.00.00;\tauthor ann;\tstate Exp;\nbranches;\nnext\t;\n\n\n"
            + "desc\n@@\n\n\n"
            + "1.2\nlog\n@second change@\ntext\n@one\ntwo\nthree\n@\n\n\n"
            + "1.1\nlog\n@first import@\ntext\n@d3 1\n@\n";

    private static GreenMail greenMail;
    /**
     * Id of the newest change set the scan found, the one holding revision 1.2; every review
     * created from a change set uses it.
     */
    private static String csid;
    /**
     * Reference to the bootstrap bean factory, kept so stop can release it.
     */
    private static BeanFactoryReference context;
    private static Field contextField;
    private static Server server;
    /**
     * In-process connector: requests go in as raw HTTP text and responses come back as text, with
     * no socket.
     */
    private static LocalConnector local;

    @BeforeClass
    public static void start() throws Exception {
        contextField = SpringContext.class.getDeclaredField("context");
        contextField.setAccessible(true);
        File home = tmp.newFolder("home");
        FileUtils.copyDirectory(new File("src/main/home/template"), new File(home, "template"));
        File cvs = tmp.newFolder("cvs");
        new File(cvs, "src").mkdirs();
        IOHelper.copyStringToFile(RCS, new File(cvs, "src/hello.txt,v"));
        // Binding port 0 lets the system pick a free port; the socket is closed at once so
        // GreenMail can bind that number, which also goes into config.xml.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = ss.getLocalPort();
        ss.close();
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        File config = new File(home, "config.xml");
        // Control and HTTP bind to port 0 on loopback, SMTP points at GreenMail, anonymous access
        // and built-in users are on, and the repository defaults add a linker turning CR-n into a
        // review link; repository rep reads the CVS folder.
        IOHelper.copyStringToFile("<config version=\"1.0\" control-bind=\"127.0.0.1:0\">"
                + "<web-server><http bind=\"127.0.0.1:0\"/></web-server><api enabled=\"true\"/>"
                + "<smtp host=\"127.0.0.1\" port=\"" + port + "\" from=\"crucible@localhost\"/>"
                + "<security allow-anon=\"true\"><built-in/></security>"
                + "<repository-defaults><linker><simple regex=\"CR-(\\d+)\" href=\"/cru/review.do?permaKey.key=CR&amp;permaKey.number=${1}\"/></linker><allow/><tarball enabled=\"false\"/>"
                + "<security allow-anon=\"true\"><required-groups/></security><watches enabled=\"true\"/></repository-defaults>"
                + "<repository name=\"rep\"><cvs dir=\"" + cvs.getPath() + "\"/></repository></config>", config);
        // AppConfig learns the home and the config file before RootConfig loads it, and
        // resetConfig makes cfg the instance later returned by AppConfig.getsConfig, which the
        // late-user test and stop rely on.
        AppConfig.overrideAppHome(home, home);
        AppConfig.setConfigurationFile(config);
        AppConfig.setTestMode();
        RootConfig cfg = new RootConfig();
        cfg.load(config);
        AppConfig.resetConfig(cfg);
        cfg.start();
        // Each display name is the upper-cased login, such as ANN, which is what the notification
        // mail prints; all share the password secret that get logs in with.
        for (String u : new String[]{"ann", "rob", "otto"}) {
            cfg.getUserManager().addUser(u, u.toUpperCase(), u + "@example.com", "secret");
        }
        RepositoryHandle h = cfg.getRepositoryManager().getRepository("rep");
        h.start();
        // Polls at most 200 times, 100 ms apart, so about 20 seconds, for the full scan; the
        // assert then fails setup instead of letting tests find an empty revision cache.
        for (int i = 0; i < 200 && !h.getStatus().isDoneFullSlurp(); i++) {
            Thread.sleep(100);
        }
        assertTrue(h.getStatus().isDoneFullSlurp());
        // The first id of the recent change sets is taken as the newest, whose log "second change"
        // becomes the name of every review created from it.
        csid = h.acquireEngine().getRevisionCache().findRecentChangeSetIds(new RecentChangesParams()).get(0);
        // the server's beans, the review database and its notifier among them, released at the end
        context = ContextSingletonBeanFactoryLocator.getInstance().useBeanFactory(SpringContext.BOOTSTRAP_CONTEXT);
        // Actions made through SpringContext.createComponent draw their beans from this factory.
        contextField.set(null, context.getFactory());

        // the web application's own web.xml and pages, without the licence gate's filter mapping
        File webXml = new File(home, "web.xml");
        // (?s) lets .*? span lines, and the reluctant match ends at the first closing tag after
        // the totality filter's name, so replaceFirst removes just that one mapping.
        IOHelper.copyStringToFile(FileUtils.readFileToString(new File("src/main/webapp/WEB-INF/web.xml"), "UTF-8")
                .replaceFirst("(?s)<filter-mapping>\\s*<filter-name>totality</filter-name>.*?</filter-mapping>", ""), webXml);
        server = new Server();
        local = new LocalConnector();
        server.addConnector(local);
        server.setHandler(new ContextHandlerCollection());
        // The root context uses the edited web.xml; the licence-gate test adds a second context at
        // /gated without setDescriptor.
        webApp("/", "work").setDescriptor(webXml.getPath());
        server.start();
    }

    /**
     * The web application's pages at the context path, in the server's handler collection.
     */
    private static FishEyeWebApplicationContext webApp(String contextPath, String work) throws Exception {
        FishEyeWebApplicationContext ctx = new FishEyeWebApplicationContext((ContextHandlerCollection) server.getHandler(),
                new File("src/main/webapp").getAbsolutePath(), contextPath);
        // Each context needs its own work folder name, because TemporaryFolder.newFolder fails on
        // a name that already exists.
        ctx.setTempDirectory(tmp.newFolder(work));
        // the pages find the /webwork tag library in its jar through a URL class loader, as the launcher's
        ctx.setClassLoader(new URLClassLoader(new URL[]{FilterDispatcher.class.getProtectionDomain().getCodeSource().getLocation()},
                ReviewJobsTest.class.getClassLoader()));
        return ctx;
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // Releasing the reference does not close the bootstrap context, hence the separate stop of
        // the notifier below.
        context.release();
        // the bootstrap context stays open (SpringContext holds it too): its notifier must not go on
        // into the next test's database
        NotificationManager.getInstance().stopNotifier();
        contextField.set(null, null);
        // The config started in start is shut down fully, and the SMTP server stops last.
        AppConfig.getsConfig().fullShutdown();
        greenMail.stop();
    }

    /**
     * Lets a lambda set an action's parameters while throwing checked exceptions.
     */
    private interface Setter<T> {
        void set(T action) throws Exception;
    }

    /**
     * Makes the action as WebWork would, sets its parameters and runs it in the CrucibleFilter for
     * a request of the user, as the web application does once past the licence gate.
     */
    private static <T extends ActionSupport> T run(String user, final Class<T> cls, final Setter<T> setter, String result) throws Exception {
        final Map<Object, Object> attrs = new HashMap<Object, Object>();
        // The filter finds the user through the UserLogin stored under UserManager.SESSION_KEY;
        // any later attribute an action sets lands in the same map.
        attrs.put(UserManager.SESSION_KEY, new UserLogin(user, false));
        // setAttribute stores into the map, and every other session method reads the map by its
        // first argument.
        final HttpSession session = proxy(HttpSession.class, (m, args) -> m.equals("setAttribute") ? attrs.put(args[0], args[1]) : attrs.get(args[0]));
        // The request answers only getSession, whatever the arguments; the response answers
        // nothing at all.
        HttpServletRequest req = proxy(HttpServletRequest.class, (m, args) -> m.equals("getSession") ? session : null);
        // The chain runs inside the filter: done receives the result string and then the action,
        // so index 0 is the result and index 1 the action.
        final List<Object> done = new ArrayList<Object>();
        new CrucibleFilter().doFilter(req, proxy(HttpServletResponse.class, null), new FilterChain() {
            public void doFilter(ServletRequest rq, ServletResponse rs) {
                try {
                    // createComponent builds the action from the Spring context set in start, so
                    // its dependencies are filled before the setter runs.
                    T action = cls.cast(SpringContext.createComponent(cls));
                    setter.set(action);
                    done.add(action.execute());
                    done.add(action);
                } catch (Exception e) {
                    // Any exception in the action is rethrown unchecked, which fails the test from
                    // inside the filter.
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(result, done.get(0));
        return cls.cast(done.get(1));
    }

    /**
     * Receives the called method's name and arguments; returning null means no answer.
     */
    private interface Answer {
        Object answer(String method, Object[] args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> cls, final Answer answer) {
        // A proxy that returns null for a primitive return type throws NullPointerException, so a
        // null answer, or no Answer at all, becomes false for boolean methods and 0 for int
        // methods.
        return (T) Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                Object r = answer == null ? null : answer.answer(m.getName(), args);
                if (r == null && m.getReturnType() == boolean.class) {
                    return false;
                }
                return r == null && m.getReturnType() == int.class ? 0 : r;
            }
        });
    }

    private static <T> T inTx(Callable<T> c) throws Exception {
        // Commits in finally even when the callable throws, then closes the session, so the next
        // call starts with a fresh session that reads what other sessions committed.
        HibernateUtil.beginTransaction();
        try {
            return c.call();
        } finally {
            HibernateUtil.commitTransaction();
            HibernateUtil.closeSession();
        }
    }

    private static Review review(final String permaId) throws Exception {
        // Each lazy association the tests read is touched inside the transaction: state, project,
        // every file revision's path, author and reviewers. The returned Review can then be used
        // after its session has closed.
        return inTx(() -> {
            Review r = ReviewManager.getReviewByPermaId(permaId);
            r.getState().getName();
            r.getPermaId();
            r.getProject().getKey();
            for (FileRevisionExtraInfo frx : r.getFrxs()) {
                frx.getFileRevision().getPath();
            }
            r.getAuthor().getUserName();
            r.getReviewers().size();
            return r;
        });
    }

    /**
     * A review of the repository's newest change set, created by ann, with rob as reviewer.
     */
    private static Review createReview() throws Exception {
        // Only the permaId comes back from the create action; the review is loaded to learn its
        // id.
        String permaId = run("ann", CreateReviewFromChangesetAction.class, a -> {
            a.setRepo("rep");
            a.setCsid(new String[]{csid});
        }, "done").getPermaId();
        final Review review = review(permaId);
        // Saving the details with command save sets rob as reviewer, so the review is read again
        // and the returned copy includes him.
        run("ann", EditReviewDetailsAction.class, a -> {
            a.setReviewid(review.getId());
            a.setCommand("save");
            a.setReviewers(new String[]{"rob"});
        }, "save");
        return review(permaId);
    }

    /**
     * The page at the uri, as the user logged in through the login servlet sees it.
     */
    private static String get(String user, String uri) throws Exception {
        // Every call logs in afresh with password secret and takes the JSESSIONID cookie from the
        // Set-Cookie header, up to its first semicolon.
        String login = local.getResponses("GET /login?username=" + user + "&password=secret HTTP/1.0\r\n\r\n");
        String cookie = login.substring(login.indexOf("JSESSIONID=")).split(";")[0];
        // HTTP/1.0 with the cookie, so the request runs in the logged-in session.
        String all = local.getResponses("GET " + uri + " HTTP/1.0\r\nCookie: " + cookie + "\r\n\r\n");
        // the local connector hands back every response so far: the last one is this request's
        return all.substring(all.lastIndexOf("HTTP/1.1 "));
    }

    private static void assertPage(String page, String... texts) {
        // The response must open with status 200, and each text may appear anywhere in it; the
        // whole page serves as the failure message.
        assertTrue(page, page.startsWith("HTTP/1.1 200"));
        for (String text : texts) {
            assertTrue(text + " in " + page, page.contains(text));
        }
    }

    private static void stateAction(String user, final Review review, final String command, String result) throws Exception {
        // The expected result is the action's own result string, which for many commands is the
        // command itself, such as action:approveReview.
        run(user, StateActionAction.class, a -> {
            a.setReviewid(review.getId());
            a.setCommand(command);
        }, result);
    }

    /**
     * ann's comment on the lines of the review's file, and rob's reply to it.
     */
    private static void commentAndReply(final Review review, final int frxId, final String lines, final String text, final String reply) throws Exception {
        // The comment's id returned by comment is what rob's reply targets, and the reply must
        // answer success.
        reply(review, comment(review, frxId, lines, text), reply, "success");
    }

    /** ann comments on the lines of the review's file; returns the comment's id. */
    private static Integer comment(final Review review, final int frxId, final String lines, final String text) throws Exception {
        return run("ann", RevisionCommentAjaxAction.class, a -> {
            a.setReviewid(review.getId());
            a.setFrxId(frxId);
            a.setToLineRange(lines);
            a.setNewText(text);
        }, "success").getComment().getId();
    }

    /** rob replies to the comment, expecting the given result. */
    private static ReplyAjaxAction reply(final Review review, final Integer commentId, final String text, String result) throws Exception {
        return run("rob", ReplyAjaxAction.class, a -> {
            a.setReviewid(review.getId());
            a.setReplyToId(commentId);
            a.setNewText(text);
        }, result);
    }

    @Test
    public void userAddedAfterStartCreatesAReview() throws Exception {
        // The user is added to the running config's user manager after start, yet the filter finds
        // late and the review's author is late.
        AppConfig.getsConfig().getUserManager().addUser("late", "Late", "late@example.com", "secret");
        String permaId = run("late", CreateReviewFromChangesetAction.class, a -> {
            a.setRepo("rep");
            a.setCsid(new String[]{csid});
        }, "done").getPermaId();
        assertEquals("late", review(permaId).getAuthor().getUserName());
    }

    @Test
    public void aReviewIsCreatedWithoutAnyChangeset() throws Exception {
        // A project key and a repository but no change set ids still answer done, and leave a
        // review with no files.
        String permaId = run("ann", CreateReviewFromChangesetAction.class, a -> {
            a.setProjectKey(DefaultProjectManager.DEFAULT_PROJECT_KEY);
            a.setRepo("rep");
        }, "done").getPermaId();
        Review review = review(permaId);
        assertTrue(review.getFrxs().isEmpty());
        assertEquals("ann", review.getAuthor().getUserName());
    }

    @Test
    public void createReviewFromAChangesetOfTheScannedRepository() throws Exception {
        // The name comes from the change set's log, the default source is the repository, and the
        // only file is revision 1.2 of src/hello.txt.
        Review review = createReview();
        assertEquals("second change", review.getName());
        assertEquals("rep", review.getDefaultSource());
        assertEquals("ann", review.getAuthor().getUserName());
        assertTrue(review.isReviewer(review.getReviewers().iterator().next()));
        FileRevisionExtraInfo frx = review.getFrxs().iterator().next();
        assertEquals("src/hello.txt", frx.getFileRevision().getPath());
        assertEquals("1.2", frx.getFileRevision().getRevision());
    }

    @Test
    public void addAPatchAndAnUploadedFile() throws Exception {
        final Review review = createReview();
        final File upload = tmp.newFile("notes.txt");
        IOHelper.copyStringToFile("first\nsecond\n", upload);
        // The upload's entry reads UPLOAD:<review id>:notes.txt, so for review 5 it is
        // UPLOAD:5:notes.txt.
        run("ann", AddFileAction.class, a -> {
            a.setReviewid(review.getId());
            a.setToUpload(upload);
            a.setToUploadFileName("notes.txt");
            a.setToUploadContentType("text/plain");
        }, "successRedirect");
        run("ann", AddPatchAction.class, a -> {
            a.setReviewid(review.getId());
            a.setPatchText("--- src/hello.txt\n+++ src/hello.txt\n@@ -1,3 +1,3 @@\n one\n-two\n+2\n three\n");
        }, "successRedirect");
        Set<String> paths = new HashSet<String>();
        for (FileRevisionExtraInfo frx : review(review.getPermaId()).getFrxs()) {
            paths.add(frx.getFileRevision().getSourceName() + ":" + frx.getFileRevision().getPath());
        }
        assertTrue(paths.toString(), paths.contains("UPLOAD:" + review.getId() + ":notes.txt"));
        // Three distinct source:path pairs: the original rep file, the upload, and the file added
        // by the patch.
        assertEquals(paths.toString(), 3, paths.size());
    }

    @Test
    public void aStoredWholeFilePreferenceIsWhatTheNextAddedFileGets() throws Exception {
        // A blank review starts with no files, so the one found afterwards came from the search.
        final String permaId = run("ann", CreateBlankReviewAction.class, a -> { }, "done").getPermaId();
        final int reviewId = inTx(() -> ReviewManager.getReviewByPermaId(permaId).getId());
        run("ann", EditSearchAction.class, a -> {
            // stored earlier in the same session, as the files picker's page does
            StoreStickyPreferenceAjaxAction store = (StoreStickyPreferenceAjaxAction) SpringContext.createComponent(StoreStickyPreferenceAjaxAction.class);
            store.setName("attachMethod");
            store.setValue("wholeFile");
            // The preference is stored in the same request and session as the search that follows,
            // so addSearch reads it.
            store.execute();
            a.setReviewid(reviewId);
            a.setActionPathInfo("/rep");
            a.setCommand("addSearch");
            a.setSearch("select revisions where author = bob");
        }, "success");
        inTx(() -> {
            FileRevisionExtraInfo frx = ReviewManager.getReviewById(reviewId).getFrxs().iterator().next();
            assertEquals("1.2", frx.getFileRevision().getRevision());
            // Added whole: revision 1.2 with no from revision, whereas the change-set review's
            // file has one.
            assertNull(frx.getFromRevision());
            return null;
        });
    }

    @Test
    public void commentOnALineAndReply() throws Exception {
        final Review review = createReview();
        commentAndReply(review, review.getFrxs().iterator().next().getId(), "2", "off by one", "no, it is right");
        inTx(() -> {
            List<RevisionComment> rcs = CommentManager.getRevisionComments(ReviewManager.getReviewById(review.getId()));
            assertEquals(1, rcs.size());
            assertEquals("2", rcs.get(0).getLineRange());
            assertEquals("no, it is right", rcs.get(0).getComment().getComments().iterator().next().getMessage());
            return null;
        });
    }

    @Test
    public void commentsWithoutTextOrRightOrOnAnotherReviewsFileAreRefused() throws Exception {
        final Review review = createReview();
        final Review other = createReview();
        // Text of only spaces counts as no text.
        RevisionCommentAjaxAction empty = run("ann", RevisionCommentAjaxAction.class, a -> {
            a.setReviewid(review.getId());
            a.setFrxId(review.getFrxs().iterator().next().getId());
            a.setNewText("  ");
        }, "error");
        assertEquals("Your comment wasn't added because no text was provided.", empty.getErrorMsg());
        // The frx id belongs to the other review, so the comment is refused and the other review
        // gains nothing.
        run("ann", RevisionCommentAjaxAction.class, a -> {
            a.setReviewid(review.getId());
            a.setFrxId(other.getFrxs().iterator().next().getId());
            a.setNewText("on a file of another review");
        }, "error");
        assertEquals(0, inTx(() -> CommentManager.getRevisionComments(ReviewManager.getReviewById(other.getId()))).size());
        // otto is neither author nor reviewer of the review, so the reply is refused with the
        // authorisation message.
        ReplyAjaxAction stranger = run("otto", ReplyAjaxAction.class, a -> {
            a.setReviewid(review.getId());
            a.setReplyToId(1);
            a.setNewText("me too");
        }, "error");
        assertEquals("Sorry you're not authorized to add a reply to this comment.", stranger.getErrorMsg());
    }

    @Test
    public void aFileRevisionIsShownAndReComparedOnlyThroughItsOwnReview() throws Exception {
        final Review mine = createReview();
        final Review other = createReview();
        // This frx belongs to other; viewing it or re-basing it through mine answers error and
        // leaves its from revision unchanged.
        final int frxId = other.getFrxs().iterator().next().getId();
        final Integer from = inTx(() -> FRXManager.getById(frxId).getFromRevision().getId());
        final Integer to = inTx(() -> FRXManager.getById(frxId).getFileRevision().getId());
        run("ann", ViewFRXAction.class, a -> {
            a.setReviewid(mine.getId());
            a.setFrxid(frxId);
        }, "error");
        run("ann", UpdateFrxFromRevisionAction.class, a -> {
            a.setReviewid(mine.getId());
            a.setFrxid(frxId);
            a.setNewFromRevid(to);
        }, "error");
        assertEquals(from, inTx(() -> FRXManager.getById(frxId).getFromRevision().getId()));
        // The same update through its own review sets the from revision to the file revision's own
        // id.
        run("ann", UpdateFrxFromRevisionAction.class, a -> {
            a.setReviewid(other.getId());
            a.setFrxid(frxId);
            a.setNewFromRevid(to);
        }, "success");
        assertEquals(to, inTx(() -> FRXManager.getById(frxId).getFromRevision().getId()));
    }

    @Test
    public void aReplyToACommentTakenOutWithItsFileIsRefusedAndNotSaved() throws Exception {
        final Review review = createReview();
        Integer commentId = comment(review, review.getFrxs().iterator().next().getId(), "1", "the first line is wrong");
        // The file is taken out through the page as ann after the comment exists, which removes
        // that comment with it.
        assertPage(get("ann", "/cru/editRevisionsAjax.do?sourceName=rep&command=removeAll&reviewid=" + review.getId()), "{\"worked\": true");
        // rob replies from the page he loaded before the file was taken out
        ReplyAjaxAction late = reply(review, commentId, "late reply", "error");
        assertEquals("Can't find the comment you are replying to, it may have been deleted.", late.getErrorMsg());
        // No review comments remain, so the refused reply was not saved either.
        assertEquals(0, inTx(() -> CommentManager.getReviewComments(ReviewManager.getReviewById(review.getId()), null, null, null, null)).size());
    }

    @Test
    public void moveToClosedAndListByFilter() throws Exception {
        final Review review = createReview();
        // approve moves the draft to review; summarize first asks to confirm,
        // confirmSummarizeNoDrafts performs it, and close finishes, each answering with the result
        // given.
        stateAction("ann", review, "action:approveReview", "action:approveReview");
        stateAction("ann", review, "action:summarizeReview", "confirm");
        stateAction("ann", review, "confirmSummarizeNoDrafts", "action:summarizeReview");
        stateAction("ann", review, "action:closeReview", "action:closeReview");
        assertTrue(review(review.getPermaId()).getState().isClosedState());
        // The allClosedReviews filter must list the closed review among its rows.
        run("ann", ReviewQueryAction.class, a -> {
            a.setFilter("allClosedReviews");
            a.execute();
            boolean listed = false;
            for (RowDetail row : a.getFilteredReviewDetails()) {
                listed |= row.getPermaId().equals(review.getPermaId());
            }
            assertTrue(listed);
        }, "success");
    }

    @Test
    public void aCustomFilterRestoredFromTheSessionKeepsItsCompletion() throws Exception {
        // A blank review and a review of the change set with rob as reviewer, so the custom search
        // has one review on each side.
        final String blankId = run("ann", CreateBlankReviewAction.class, a -> { }, "done").getPermaId();
        final Review review = createReview();
        run("ann", ReviewQueryAction.class, a -> {
            a.setFilter("custom");
            a.setComplete("complete");
            a.execute();
            // the listed search is kept in the session; the list is then opened again with no filter given
            a.getFilteredReviewDetails();
            // A second action run with no filter must take the search from the session; its list
            // holds the blank review and not the one with rob.
            ReviewQueryAction again = (ReviewQueryAction) SpringContext.createComponent(ReviewQueryAction.class);
            again.execute();
            List<String> listed = new ArrayList<String>();
            for (RowDetail row : again.getFilteredReviewDetails()) {
                listed.add(row.getPermaId());
            }
            assertTrue(listed.toString(), listed.contains(blankId) && !listed.contains(review.getPermaId()));
        }, "success");
    }

    /**
     * Every move is read back, while a session of another thread holds a copy of the review read
     * before the reviewer completed and commits it after the summary, as the notifier's timer
     * thread does while it mails.
     */
    @Test
    public void everyStateMoveIsReadBack() throws Exception {
        final Review review = createReview();
        // Each row gives the user, the command and the state name expected afterwards;
        // confirmDelete answers action:abandonReview, so the expected result is derived with
        // replace, and every other command is its own result.
        String[][] moves = {{"ann", "action:submitReview", "Approval"}, {"ann", "action:rejectReview", "Rejected"},
                {"ann", "action:reopenReview", "Draft"}, {"ann", "action:submitReview", "Approval"},
                {"ann", "action:approveReview", "Review"}, {"rob", "action:completeReview", "Review"},
                {"ann", "action:summarizeReview", "Summarize"}, {"ann", "action:closeReview", "Closed"},
                {"ann", "action:reopenReview", "Review"}, {"ann", "confirmDelete", "Dead"},
                {"ann", "action:recoverReview", "Draft"}};
        final CountDownLatch loaded = new CountDownLatch(1);
        final CountDownLatch moved = new CountDownLatch(1);
        // In its own transaction the holder reads the review and then waits until the summary has
        // been made, up to 30 seconds; its commit therefore comes after rob completes and ann
        // summarizes, and every later read must still show the newer state.
        Thread holder = new Thread(() -> {
            try {
                inTx(() -> {
                    ReviewManager.getReviewById(review.getId()).getName();
                    loaded.countDown();
                    return moved.await(30, TimeUnit.SECONDS);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        for (String[] move : moves) {
            // The holder starts before rob completes, and the move waits until the holder has
            // loaded its copy.
            if (move[1].equals("action:completeReview")) {
                holder.start();
                loaded.await();
            }
            stateAction(move[0], review, move[1], move[1].replace("confirmDelete", "action:abandonReview"));
            // After the summary, the holder is released to commit and is joined, so the close that
            // follows runs after that commit.
            if (move[1].equals("action:summarizeReview")) {
                moved.countDown();
                holder.join();
            }
            assertEquals(move[1], move[2], review(review.getPermaId()).getStateName());
        }
    }

    @Test
    public void aProjectIsCreatedAndEditedAndAReviewLandsInIt() throws Exception {
        // The key cr is reported as already in use.
        SaveProjectAction taken = run("ann", SaveProjectAction.class, a -> {
            a.getProjectData().setKey("cr");
            a.getProjectData().setName("Security");
        }, "input");
        assertEquals("[Project key already in use]", taken.getFieldErrors().get("projectData.key").toString());
        // The key S C with no name gives two field errors.
        SaveProjectAction unnamed = run("ann", SaveProjectAction.class, a -> a.getProjectData().setKey("S C"), "input");
        assertEquals(2, unnamed.getFieldErrors().size());
        run("ann", SaveProjectAction.class, a -> {
            a.getProjectData().setKey("SEC");
            a.getProjectData().setName("Security");
        }, "list");
        // SEC is the new project; an Edit operation loads its data so the save below updates it
        // rather than creating another.
        final String id = inTx(() -> new DefaultProjectManager().getProjectByKey("SEC").getId().toString());
        ProjectOperationAction edit = run("ann", ProjectOperationAction.class, a -> {
            a.setId(id);
            a.setOp("Edit");
        }, "success");
        run("ann", SaveProjectAction.class, a -> {
            a.setId(edit.getProjectData().getId());
            a.getProjectData().setName("Security team");
            a.getProjectData().setDefaultRepositoryName("rep");
        }, "list");
        try {
            String permaId = run("ann", CreateReviewFromChangesetAction.class, a -> {
                a.setProjectKey("SEC");
                a.setRepo("rep");
                a.setCsid(new String[]{csid});
            }, "done").getPermaId();
            // The first review in a new project takes number 1 under its key, so SEC-1.
            assertEquals("SEC-1", permaId);
            Review review = review(permaId);
            assertEquals("Security team", review.getProject().getName());
            assertEquals("rep", review.getProject().getDefaultRepositoryName());
        } finally {
            // the other jobs create their reviews in the only project
            run("ann", ProjectOperationAction.class, a -> {
                a.setId(id);
                a.setOp("deleteWithAction");
                a.setDeleteAction("deleteReviews");
            }, "list");
        }
    }

    @Test
    public void deletingAProjectMovesItsReviewsOrKeepsIt() throws Exception {
        final DefaultProjectManager pm = new DefaultProjectManager();
        // Created directly through the project manager, holding one review from the change set.
        final String other = inTx(() -> pm.createProject("Other", "OTH").getId().toString());
        String permaId = run("ann", CreateReviewFromChangesetAction.class, a -> {
            a.setProjectKey("OTH");
            a.setRepo("rep");
            a.setCsid(new String[]{csid});
        }, "done").getPermaId();
        // Delete alone answers with the delete page; deleteWithAction with moveReviews moves OTH's
        // review into the default project and removes OTH.
        run("ann", ProjectOperationAction.class, a -> {
            a.setId(other);
            a.setOp("Delete");
        }, "delete");
        run("ann", ProjectOperationAction.class, a -> {
            a.setId(other);
            a.setOp("deleteWithAction");
            a.setDeleteAction("moveReviews");
            a.setMoveToProjectId(pm.getDefaultProject().getId().toString());
        }, "list");
        assertEquals(DefaultProjectManager.DEFAULT_PROJECT_KEY, review(permaId).getProject().getKey());
        assertNull(inTx(() -> pm.getProjectByKey("OTH")));
    }

    @Test
    public void aStateChangeIsRefusedToAUserWithoutPermission() throws Exception {
        final Review review = createReview();
        // otto has no role in the review, so approving answers AccessError and the review stays a
        // draft.
        StateActionAction refused = run("otto", StateActionAction.class, a -> {
            a.setReviewid(review.getId());
            a.setCommand("action:approveReview");
        }, "AccessError");
        assertTrue(review(review.getPermaId()).getState().isDraftState());
        // the texts error.jsp shows for the action's message keys
        assertEquals("Not permitted", refused.getText(refused.getError()));
        assertEquals("You do not have permission to change the state of this review.", refused.getText(refused.getErrorDescription()));
    }

    @Test
    public void aStateChangeMailsItsNotification() throws Exception {
        // rob's completion schedule is NEVER only while ann approves, and the finally restores
        // IMMEDIATE even if the approve fails.
        final Review review = createReview();
        // rob's feed of state changes follows his state-change setting, not the one for completion
        inTx(() -> {
            CrucibleUserManager.getUserByName("rob").setCompleteEmailNotification(DeliverySchedule.NEVER);
            return null;
        });
        try {
            stateAction("ann", review, "action:approveReview", "action:approveReview");
        } finally {
            inTx(() -> {
                CrucibleUserManager.getUserByName("rob").setCompleteEmailNotification(DeliverySchedule.IMMEDIATE);
                return null;
            });
        }
        // rob's recipient row on the review's state notification carries IMMEDIATE, taken from his
        // state-change setting.
        assertEquals(DeliverySchedule.IMMEDIATE, inTx(() -> HibernateUtil.currentSession().createQuery("select r.rss from Recipient r, StateNotification n"
                + " where r.NoteStore = n and n.review.id = :review and r.user.userName = 'rob'").setInteger("review", review.getId()).uniqueResult()));
        MimeMessage mail = null;
        // Polls GreenMail up to 100 times, 200 ms apart, so about 20 seconds, for a mail whose
        // subject starts with the review key in brackets.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(200);
            for (MimeMessage m : greenMail.getReceivedMessages()) {
                if (m.getSubject().startsWith("[" + review.getPermaId() + "]")) {
                    mail = m;
                }
            }
        }
        assertEquals("[" + review.getPermaId() + "] Review: second change", mail.getSubject());
        assertEquals("rob@example.com", mail.getAllRecipients()[0].toString());
        // The body names the acting user by display name, ANN, and must carry a review link that
        // opens the review page.
        assertTrue(GreenMailUtil.getBody(mail), GreenMailUtil.getBody(mail).contains(
                "ANN changed the state of review " + review.getPermaId() + " to Review."));
        Matcher link = Pattern.compile("/cru/review\\.do\\?reviewid=\\d+").matcher(GreenMailUtil.getBody(mail));
        assertTrue(GreenMailUtil.getBody(mail), link.find());
        assertPage(get("ann", link.group()), "<h1>" + review.getPermaId() + ": second change</h1>");
    }

    @Test
    public void theDetailsFormRefusesUnknownUsersAndAnEmptyTitleAndKeepsTheReviewers() throws Exception {
        final Review review = createReview();
        // Every save carries reviewers=rob, so only the field under test is wrong.
        String save = "/cru/editDetails.do?command=save&reviewers=rob&reviewid=" + review.getId();
        assertPage(get("ann", save + "&newModerator="), "{\"worked\": false, \"errorMsg\": \"The moderator must be a known user.\"}");
        assertPage(get("ann", save + "&newAuthor=nobody"), "\"errorMsg\": \"The author must be a known user.\"");
        // The + decodes to a space, so the title is blank and refused, and the name stays as it
        // was.
        assertPage(get("ann", save + "&title=+"), "\"errorMsg\": \"A review needs a title.\"");
        assertEquals("second change", review(review.getPermaId()).getName());
        assertPage(get("ann", "/cru/editDetails.do?reviewid=" + review.getId()), "value=\"rob\" checked");
        // otto moves from moderator to reviewer in one save
        assertPage(get("ann", save + "&newModerator=otto"), "{\"worked\": true");
        // This URL carries reviewers=rob and reviewers=otto, so the save leaves two reviewers with
        // ann as moderator.
        assertPage(get("ann", save + "&reviewers=otto&newModerator=ann"), "{\"worked\": true");
        Review saved = review(review.getPermaId());
        assertEquals("ann", saved.getModerator().getUserName());
        assertEquals(2, saved.getReviewers().size());
    }

    @Test
    public void aReviewerNameOfNoUserIsSkippedAndTheKnownOnesAdded() throws Exception {
        final Review review = createReview();
        // nobody names no user and is skipped, while rob and otto are both added and shown
        // checked.
        assertPage(get("ann", "/cru/editDetails.do?command=save&reviewers=rob&reviewers=nobody&reviewers=otto&reviewid=" + review.getId()), "{\"worked\": true");
        assertPage(get("ann", "/cru/editDetails.do?reviewid=" + review.getId()), "value=\"rob\" checked", "value=\"otto\" checked");
    }

    @Test
    public void theFilesPickerListsSearchResultsAndSubfoldersAndChoosesTheRepository() throws Exception {
        final Review review = createReview();
        // %2Frep is /rep, the repository's root in the picker.
        String files = "/cru/editSearch.do?actionPathInfo=%2Frep&reviewid=" + review.getId();
        // In ql, %3D is the equals sign, so the search is for revisions by bob, listing 1.2 with
        // its log.
        assertPage(get("ann", files + "&ql=select+revisions+where+author+%3D+bob"), "<li>src/hello.txt 1.2 bob: second change</li>", "value=\"addSearch\"");
        assertPage(get("ann", files.replace("editSearch", "editBrowse") + "&dirtreefragrender=true"), "actionPathInfo=%2Frep%2Fsrc&amp;reviewid=" + review.getId() + "\">src</a>");
        final String blankId = run("ann", CreateBlankReviewAction.class, a -> { }, "done").getPermaId();
        final int blank = inTx(() -> ReviewManager.getReviewByPermaId(blankId).getId());
        // A blank review has no default source, so the browse page offers setRepo with rep to
        // choose from.
        assertPage(get("ann", "/cru/editBrowse.do?reviewid=" + blank), "name=\"command\" value=\"setRepo\"", "<option >rep</option>");
        run("ann", EditBrowseAction.class, a -> {
            a.setReviewid(blank);
            a.setCommand("setRepo");
            a.setRepoName("rep");
        }, "successRedirect");
        assertEquals("rep", inTx(() -> ReviewManager.getReviewById(blank).getDefaultSource()));
    }

    @Test
    public void theFilesPageTakesFilesOutOfTheReview() throws Exception {
        final Review review = createReview();
        String revid = String.valueOf(review.getFrxs().iterator().next().getFileRevision().getId());
        String edit = "/cru/editRevisionsAjax.do?sourceName=rep&reviewid=" + review.getId();
        // In src the file shows as a checkbox carrying its revision id, beside a removeAll
        // command.
        assertPage(get("ann", "/cru/editBrowse.do?actionPathInfo=%2Frep%2Fsrc&reviewid=" + review.getId()),
                "<input type=\"checkbox\" name=\"revid\" value=\"" + revid + "\"/>", "name=\"command\" value=\"removeAll\"");
        // remove empties the review, add brings the file back, and removeAll empties it again.
        assertPage(get("ann", edit + "&command=remove&revid=" + revid), "{\"worked\": true");
        assertTrue(review(review.getPermaId()).getFrxs().isEmpty());
        assertPage(get("ann", edit + "&command=add&revid=" + revid), "{\"worked\": true");
        assertEquals(1, review(review.getPermaId()).getFrxs().size());
        assertPage(get("ann", edit + "&command=removeAll"), "{\"worked\": true");
        assertTrue(review(review.getPermaId()).getFrxs().isEmpty());
    }

    @Test
    public void aCommentedFileIsTakenOutOfADraftReviewWithItsComments() throws Exception {
        final Review review = createReview();
        String revid = String.valueOf(review.getFrxs().iterator().next().getFileRevision().getId());
        String edit = "/cru/editRevisionsAjax.do?sourceName=rep&reviewid=" + review.getId();
        // The first round removes the one file and the second removes all; each round comments and
        // replies again, because the removal took the earlier comment with it, and adds the file
        // back at the end.
        for (String command : new String[]{"remove&revid=" + revid, "removeAll"}) {
            commentAndReply(review, review(review.getPermaId()).getFrxs().iterator().next().getId(), "1", "the first line is wrong", "it is right");
            assertPage(get("ann", edit + "&command=" + command), "{\"worked\": true");
            assertTrue(review(review.getPermaId()).getFrxs().isEmpty());
            for (String page : new String[]{get("ann", "/cru/review.do?reviewid=" + review.getId()),
                    get("ann", "/rest-service/reviews-v1/" + review.getPermaId() + "/details")}) {
                // Neither the review page nor the REST details may still show the file, the
                // comment or the reply.
                assertPage(page, review.getPermaId());
                assertFalse(page, page.contains("hello.txt") || page.contains("the first line is wrong") || page.contains("it is right"));
            }
            assertPage(get("ann", edit + "&command=add&revid=" + revid), "{\"worked\": true");
        }
    }

    @Test
    public void anOlderRevisionChosenInBrowseIsAdded() throws Exception {
        final String permaId = run("ann", CreateBlankReviewAction.class, a -> { }, "done").getPermaId();
        final int id = inTx(() -> ReviewManager.getReviewByPermaId(permaId).getId());
        // A blank review, so the file added at the end is the revision chosen here.
        String browse = get("ann", "/cru/editBrowse.do?actionPathInfo=%2Frep%2Fsrc&reviewid=" + id);
        // the newest first, so chosen
        Matcher older = Pattern.compile("src/hello.txt <select name=\"revid\"><optgroup label=\"MAIN\">"
                + "<option value=\"\\d+\">1.2 bob</option><option value=\"(\\d+)\">1.1 ann</option>").matcher(browse);
        // The regex captures the id of the 1.1 option, the second one under MAIN.
        assertTrue(browse, older.find());
        Matcher history = Pattern.compile("href=\"([^\"]*)\">Full history").matcher(browse);
        assertTrue(history.find());
        String full = get("ann", history.group(1).replace("&amp;", "&"));
        // The full history page offers the same 1.1 revision under source rep.
        assertPage(full, "name=\"sourceName\" value=\"rep\"", "<option value=\"" + older.group(1) + "\">1.1 ann</option>");
        assertPage(get("ann", "/cru/editRevisionsAjax.do?command=add&sourceName=rep&reviewid=" + id + "&revid=" + older.group(1)), "{\"worked\": true");
        assertEquals("1.1", review(permaId).getFrxs().iterator().next().getFileRevision().getRevision());
    }

    @Test
    public void theNewProjectFormMakesAListedProject() throws Exception {
        // The new-project form starts with an empty key.
        assertPage(get("ann", "/cru/saveProject!default.do"), "name=\"projectData.key\" value=\"\"");
        get("ann", "/cru/saveProject.do?projectData.key=NEW&projectData.name=Newer");
        final String id = inTx(() -> new DefaultProjectManager().getProjectByKey("NEW").getId().toString());
        try {
            // The project appears in the create page's project list, and the page links to the
            // new-project form.
            assertPage(get("ann", "/cru/createReview.do"), "NEW: Newer</option>", "saveProject!default.do\">New project</a>");
        } finally {
            // Delete without moving anything answers list here.
            run("ann", ProjectOperationAction.class, a -> {
                a.setId(id);
                a.setOp("Delete");
            }, "list");
        }
    }

    @Test
    public void theReviewPageOpensTheMailAllCommentsForm() throws Exception {
        Review review = createReview();
        // The review page's Mail all comments link is followed with &amp; decoded.
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Mail all comments").matcher(get("ann", "/cru/review.do?reviewid=" + review.getId()));
        assertTrue(link.find());
        String form = get("ann", link.group(1).replace("&amp;", "&"));
        // The subject is prefilled as the review key in brackets, the review name and All
        // Comments, with no request to choose a user.
        assertPage(form, "value=\"[" + review.getPermaId() + "] second change: All Comments\"");
        assertFalse(form, form.contains("Please choose a user"));
    }

    @Test
    public void aCreatedReviewIsLinkedAndARefusedOneShowsWhy() throws Exception {
        String created = get("ann", "/cru/create.do?repo=rep&csid=" + URLEncoder.encode(csid, "UTF-8"));
        // The create page links the new review by its key, such as CR-12, followed by created.
        Matcher link = Pattern.compile("<a href=\"([^\"]*)\">([A-Z]+-[0-9]+)</a> created").matcher(created);
        assertTrue(created, link.find());
        assertPage(get("ann", link.group(1).replace("&amp;", "&")), "<h1>" + link.group(2) + ": second change</h1>");
        // An unknown repository is refused on the same page with the reason shown.
        assertPage(get("ann", "/cru/create.do?repo=nosuch&csid=1"), "<span class=\"errorMessage\">Repository nosuch does not exist</span>");
    }

    /**
     * An uploaded file with nothing to diff and a diffed file asked for annotated show their lines; a
     * binary upload links its bytes.
     */
    @Test
    public void theFileViewShowsWholeFilesAnnotationsAndBinaryContent() throws Exception {
        final Review review = createReview();
        for (final String name : new String[]{"up.txt", "blob.bin"}) {
            final File upload = tmp.newFile(name);
            // up.txt is text, and blob.bin starts with bytes 0 and 1, which makes it binary.
            IOHelper.copyStringToFile(name.equals("up.txt") ? "alpha\nbeta\n" : "\0\1bytes", upload);
            run("ann", AddFileAction.class, a -> {
                a.setReviewid(review.getId());
                a.setToUpload(upload);
                a.setToUploadFileName(name);
            }, "successRedirect");
        }
        // Uploads are keyed by their file names, and the change-set file by src/hello.txt.
        Map<String, Integer> frxids = new HashMap<String, Integer>();
        for (FileRevisionExtraInfo frx : review(review.getPermaId()).getFrxs()) {
            frxids.put(frx.getFileRevision().getPath(), frx.getId());
        }
        String view = "/cru/viewFrx.do?reviewid=" + review.getId() + "&frxid=";
        // An upload with nothing to diff shows numbered whole-file lines: 1 alpha, 2 beta.
        assertPage(get("ann", view + frxids.get("up.txt")), "<td>1</td><td><pre>alpha</pre>", "<td>2</td><td><pre>beta</pre>");
        Matcher annotated = Pattern.compile("href=\"([^\"]*)\">Annotated").matcher(get("ann", view + frxids.get("src/hello.txt")));
        assertTrue(annotated.find());
        assertPage(get("ann", annotated.group(1).replace("&amp;", "&")), "1.1 ann</td><td>1</td><td><pre>one</pre>",
                "1.2 bob</td><td>3</td><td><pre>three</pre>", "\">Diff</a>");
        Matcher raw = Pattern.compile("<a href='([^']*)' title='blob.bin'>View File</a>").matcher(get("ann", view + frxids.get("blob.bin")));
        assertTrue(raw.find());
        String bytes = get("ann", raw.group(1));
        assertPage(bytes);
        // The raw bytes follow directly after the blank line that ends the headers.
        assertTrue(bytes, bytes.endsWith("\r\n\r\n\0\1bytes"));
    }

    @Test
    public void rawContentOfAnIdBeyondIntRangeIsNotFound() throws Exception {
        Review review = createReview();
        // 99999999999 is above the int maximum of 2147483647, and the answer must be 404.
        String page = get("ann", "/uar/cru/rawContent.do?reviewid=" + review.getId() + "&actionPathInfo=/99999999999");
        assertTrue(page, page.startsWith("HTTP/1.1 404"));
    }

    /**
     * The web application as served, its licence gate included: without a licence a page reached
     * through a forward (the json rewrite, the uar servlet that the binary link goes through) also
     * ends at setup.
     */
    @Test
    public void theLicenceGateHoldsForForwardedPages() throws Exception {
        // This second context keeps the web.xml's licence gate, and no licence is set.
        FishEyeWebApplicationContext gated = webApp("/gated", "gated");
        gated.start();
        try {
            // Neither the json rewrite nor the uar forward may skip the gate: each path must
            // redirect with 302 to /gated/setup.
            for (String path : new String[]{"/cru/reviewQuery.do", "/json/cru/reviewQuery.do", "/uar/cru/reviewQuery.do"}) {
                String all = local.getResponses("GET /gated" + path + " HTTP/1.0\r\n\r\n");
                String page = all.substring(all.lastIndexOf("HTTP/1.1 "));
                assertTrue(path + ": " + page, page.startsWith("HTTP/1.1 302") && page.contains("/gated/setup\r\n"));
            }
        } finally {
            gated.stop();
        }
    }

    /**
     * Comments go through the review's linker; in this mode its default linker holds no CrucibleLinker,
     * so the set-up's repository-defaults rule links "CR-n".
     */
    @Test
    public void reviewTextIsPrintedThroughTheLinker() throws Exception {
        final Review review = createReview();
        // CR-2 becomes a link built by the repository-defaults rule, with ${1} replaced by 2 and
        // the ampersand escaped.
        String link = "see <a href=\"/cru/review.do?permaKey.key=CR&amp;permaKey.number=2\">CR-2</a>";
        // The same link must appear in a general comment, on the review page, and in a line
        // comment shown in the file view.
        assertPage(get("ann", "/cru/reviewComment.do?newText=see+CR-2&reviewid=" + review.getId()), link);
        assertPage(get("ann", "/cru/review.do?reviewid=" + review.getId()), link);
        int frxid = review.getFrxs().iterator().next().getId();
        get("ann", "/cru/revisionComment.do?toLineRange=1&newText=see+CR-2&reviewid=" + review.getId() + "&frxId=" + frxid);
        assertPage(get("ann", "/cru/viewFrx.do?reviewid=" + review.getId() + "&frxid=" + frxid), link);
    }

    @Test
    public void defectsAreCountedByTheValueOfTheirMetric() throws Exception {
        final Review review = createReview();
        int frxid = review.getFrxs().iterator().next().getId();
        assertPage(get("ann", "/cru/revisionComment.do?toLineRange=1&newText=wrong&defect=true&rank=1&reviewid=" + review.getId() + "&frxId=" + frxid));
        List<String> counts = new ArrayList<String>();
        for (DefectReportDO report : inTx(() -> CommentManager.getDefectReports(ReviewManager.getReviewById(review.getId()).getProject(), new Period(), "rank"))) {
            counts.add(report.getFieldName() + "=" + report.getCount());
        }
        // Counted by the rank metric's values in this fixed order, so rank 1 shows as Major=1 and
        // the rest as 0.
        assertEquals("[Major=1, Minor=0, Cosmetic=0, Unclassified=0]", counts.toString());
    }

    @Test
    public void emptyRequiredFieldsGiveFieldErrors() throws Exception {
        final Review review = createReview();
        // With only the review id set, the action answers input and reports the empty to field.
        SendAllCommentsEmailAction send = run("ann", SendAllCommentsEmailAction.class, a -> a.setReviewid(review.getId()), "input");
        assertTrue(send.getFieldErrors().containsKey("to"));
    }
}
