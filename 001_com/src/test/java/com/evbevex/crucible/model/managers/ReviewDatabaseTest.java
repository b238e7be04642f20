/*
 * Each test gets a new instance directory in a temporary folder and points the application home
 * and configuration at it. It then starts Hibernate against it, so every database starts empty.
 * Tests open and commit their own transactions on the current session. Teardown closes the session
 * and destroys Hibernate, and one test does the same midway to simulate a restart. Between them
 * the tests cover the stored schema version and defaults, a review driven from creation to closed
 * and reloaded by perma id, permission grants by user, group and role, and the ordering of
 * revisions of one path.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.Config;
import com.evbevex.crucible.hibernate.DbVersion;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.impl.DefaultProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The review database on a fresh instance dir: schema from the mappings, a project, a review with
 * participants and comments taken through its states, and all of it read back after a restart.
 */
public class ReviewDatabaseTest {
    /**
     * Each test gets its own folder, removed after the test, so database files never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reports no groups for every principal, so a permission check made with it can pass only
     * through a user or role grant.
     */
    private final GroupManager noGroups = new GroupManager() {
        public List<String> getPrincipalGroups(Principal p) throws DbException {
            return Collections.emptyList();
        }
    };

    @Before
    public void setUp() throws Exception {
        File inst = tmp.newFolder("inst");
        // The home directories must be set before the config is reset and Hibernate is started, so
        // that both place their files under the temporary folder.
        AppConfig.overrideAppHome(inst, inst);
        AppConfig.resetConfig(new RootConfig());
        // The cast makes the null argument bind to the Properties form of setUp.
        HibernateUtil.setUp((Properties) null);
    }

    @After
    public void tearDown() {
        // The session is closed before Hibernate is destroyed, so the next setUp can build
        // everything again from scratch.
        HibernateUtil.closeSession();
        HibernateUtil.destroy();
    }

    /**
     * A principal that has only a user name, which is all the permission checks below use to match
     * user grants.
     */
    private static Principal principal(final String name) {
        return new Principal() {
            public String getUserName() {
                return name;
            }
        };
    }

    @Test
    public void schemaIsCreatedFromTheMappingsWithTheDefaults() throws Exception {
        Properties props = Config.getConfigProperties();
        // The dbPath property names the database directory, and it must already exist once setUp
        // has run.
        assertTrue(new File(props.getProperty("dbPath")).isDirectory());
        HibernateUtil.beginTransaction();
        Connection conn = HibernateUtil.currentSession().connection();
        // A database just created from the mappings must report exactly the current schema
        // version.
        assertEquals(DbVersion.DATABASE_VERSION, Config.getDBVersion(conn));
        PermissionScheme ps = PermissionManager.getDefaultPermissionScheme();
        assertEquals(PermissionManager.DEFAULT_PS_NAME, ps.getName());
        assertEquals(DefaultProjectManager.DEFAULT_PROJECT_KEY, new DefaultProjectManager().getDefaultProject().getKey());
        HibernateUtil.commitTransaction();
    }

    /**
     * Builds a review in one transaction, moves it through three actions in three more
     * transactions, then restarts Hibernate and checks that everything is read back from the
     * database.
     */
    @Test
    public void reviewLifeCycleSurvivesARestart() throws Exception {
        DefaultProjectManager pm = new DefaultProjectManager();
        HibernateUtil.beginTransaction();
        // The project key becomes the prefix of the review's perma id, so the first review in a
        // fresh database is "TST-1".
        Project project = pm.createProject("Test Project", "TST");
        CrucibleUser creator = CrucibleUserManager.createUser("carol");
        CrucibleUser moderator = CrucibleUserManager.createUser("mona");
        CrucibleUser reviewer = CrucibleUserManager.createUser("rob");
        // Otto gets no role on the review, which makes him the principal every action must be
        // denied to.
        CrucibleUserManager.createUser("otto");

        Review review = new Review(pm, project, "First review");
        review.setCreator(creator);
        // Saving gives the review its identifier, which the state log call on the next line needs.
        HibernateUtil.currentSession().save(review);
        // This initial entry is one of the four state changes counted after the restart: one here
        // plus one for each of the three actions.
        LogManager.logStateChange(review.getStateName(), review.getId());
        review.setAuthor(creator);
        review.setModerator(moderator);
        review.addReviewer(reviewer);

        Comment general = CommentManager.createComment("looks fine", review, reviewer);
        general.setDraft(false);
        review.addComment(general);
        // The reply is attached to the general comment and not to the review, so the review still
        // has exactly one top-level comment after the reload.
        Comment reply = CommentManager.createComment("thanks", review, creator);
        reply.setReplyToComment(general);
        reply.setDraft(false);
        general.addComment(reply);

        CrucibleRevision rev = new CrucibleRevision("REP", "trunk/A.java", "12", "12", new Date());
        // The revision is saved before it is attached to the review, so the file revision entry
        // refers to a stored row.
        HibernateUtil.currentSession().save(rev);
        FileRevisionExtraInfo frx = review.addFileRevision(rev);
        Comment onLine = CommentManager.createComment("off by one", review, reviewer);
        onLine.setRevision(true);
        onLine.setDraft(false);
        // Ties the line comment to the review's entry for this file revision and to lines "3-4".
        // It is saved on its own and also added to the entry.
        RevisionComment rc = new RevisionComment(frx);
        rc.setRevision(rev);
        rc.setLineRange("3-4");
        rc.setComment(onLine);
        HibernateUtil.currentSession().save(rc);
        frx.addRevisionComment(rc);
        HibernateUtil.commitTransaction();

        String permaId = review.getPermaId();
        assertEquals("TST-1", permaId);

        PermissionScheme ps = PermissionManager.getDefaultPermissionScheme();
        // Approve, summarize and close run in this order, each starting from the state the
        // previous one left. Each runs in its own transaction and re-fetches the review by perma
        // id.
        for (String action : new String[]{"action:approveReview", "action:summarizeReview", "action:closeReview"}) {
            HibernateUtil.beginTransaction();
            review = ReviewManager.getReviewByPermaId(permaId);
            // The assertions require the default scheme to deny these actions to a principal with
            // no role and no groups, and to grant them to the review's moderator.
            assertFalse(action, PermissionManager.canPrincipalDoAction(ps, principal("otto"), action, noGroups, review));
            assertTrue(action, PermissionManager.canPrincipalDoAction(ps, principal("mona"), action, noGroups, review));
            // The transition is looked up by action name from the current state. Its scripts run
            // with the moderator as the actor before the state moves on.
            StateTransition st = review.getState().getTransition(action);
            st.processScripts(moderator, review, ActionManager.getInstance());
            review.setState(st.getNextState());
            LogManager.logStateChange(review.getStateName(), review.getId());
            HibernateUtil.commitTransaction();
        }

        // Destroying and setting up Hibernate again drops every loaded object, so every check
        // below reads from the database.
        HibernateUtil.closeSession();
        HibernateUtil.destroy();
        HibernateUtil.setUp((Properties) null);

        HibernateUtil.beginTransaction();
        review = ReviewManager.getReviewByPermaId(permaId);
        assertTrue(review.getState().isClosedState());
        assertNotNull(review.getClosedDate());
        // Four entries: the initial state plus approve, summarize and close.
        assertEquals(4, review.getStateChanges().size());
        assertEquals("mona", review.getModerator().getUserName());
        assertEquals("carol", review.getAuthor().getUserName());
        assertTrue(review.isReviewer(CrucibleUserManager.getUserByName("rob")));
        assertEquals(1, review.getCommentCount());
        Comment back = review.getComments().iterator().next();
        assertEquals("looks fine", back.getMessage());
        assertEquals("thanks", back.getComments().iterator().next().getMessage());
        List<RevisionComment> rcs = CommentManager.getRevisionComments(review);
        assertEquals(1, rcs.size());
        assertEquals("off by one", rcs.get(0).getComment().getMessage());
        // The file path is resolved from the line comment through its revision comment back to the
        // revision saved above.
        assertEquals("trunk/A.java", CommentManager.getFilePath(rcs.get(0).getComment()));
        HibernateUtil.commitTransaction();
    }

    /**
     * Builds a scheme named "strict" with one user grant and one group grant, then checks each way
     * a principal can pass or fail.
     */
    @Test
    public void permissionsComeFromAllUserUserGroupAndRoleGrants() throws Exception {
        HibernateUtil.beginTransaction();
        PermissionScheme ps = PermissionManager.createPS("strict");
        ps.addUserAction("uma", "action:createReview");
        ps.addGroupAction("devs", "action:viewReview");
        Project p = new DefaultProjectManager().createProject("Strict", "STR");
        p.setPermissionScheme(ps);
        // Flushed so that the project lookups below see the new scheme and project.
        HibernateUtil.currentSession().flush();
        GroupManager devs = new GroupManager() {
            public List<String> getPrincipalGroups(Principal pr) {
                return Collections.singletonList("devs");
            }
        };
        assertTrue(PermissionManager.canPrincipalDoActionOnAllReviews(ps, principal("uma"), "action:createReview", noGroups));
        assertFalse(PermissionManager.canPrincipalDoActionOnAllReviews(ps, principal("ike"), "action:createReview", noGroups));
        // Ike has no user grant, so view is allowed only through the devs group.
        assertTrue(PermissionManager.canPrincipalDoActionOnAllReviews(ps, principal("ike"), "action:viewReview", devs));
        assertTrue(PermissionManager.getProjectsPrincipalCanDoActionIn(principal("uma"), "action:createReview", noGroups).contains(p));
        // The copy must carry the user grants, since uma is still allowed under it.
        PermissionScheme copy = PermissionManager.copyPermissionScheme(ps, "copy");
        HibernateUtil.currentSession().flush();
        assertTrue(PermissionManager.canPrincipalDoActionOnAllReviews(copy, principal("uma"), "action:createReview", noGroups));
        // In the default scheme, close review is granted only through the Moderator role, so that
        // role is the whole answer for a principal with no grants of its own.
        assertEquals(Collections.singleton("Moderator"),
                PermissionManager.getSufficientRoles(PermissionManager.getDefaultPermissionScheme(), principal("x"), "action:closeReview"));
        HibernateUtil.commitTransaction();
    }

    /**
     * Two revisions of one path on the same day, five minutes apart. With true, the lookup returns
     * the revisions before the given one; with false, those after it. So the second has only the
     * first before it and nothing after, and the first has only the second after it.
     */
    @Test
    public void sameDayRevisionsOfAPathAreOrderedByTimeOfDay() throws Exception {
        Date morning = new GregorianCalendar(2020, Calendar.MARCH, 2, 10, 0).getTime();
        Date later = new GregorianCalendar(2020, Calendar.MARCH, 2, 10, 5).getTime();
        HibernateUtil.beginTransaction();
        CrucibleRevision first = FileRevisionManager.createRevision("UPLOAD", "notes.txt", "1", "1", morning);
        CrucibleRevision second = FileRevisionManager.createRevision("UPLOAD", "notes.txt", "2", "2", later);
        // Flushed so that the revision queries see both new rows.
        HibernateUtil.currentSession().flush();
        List<CrucibleRevision> beforeSecond = FileRevisionManager.getRevisions(second, true);
        List<CrucibleRevision> afterSecond = FileRevisionManager.getRevisions(second, false);
        List<CrucibleRevision> afterFirst = FileRevisionManager.getRevisions(first, false);
        HibernateUtil.commitTransaction();
        assertEquals(Collections.singletonList(first), beforeSecond);
        assertEquals(Collections.emptyList(), afterSecond);
        assertEquals(Collections.singletonList(second), afterFirst);
    }
}
