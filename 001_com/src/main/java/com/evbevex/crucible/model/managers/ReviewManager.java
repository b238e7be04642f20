/*
 * Static helpers that create, look up, search, count, change the state of and delete Review
 * entities through the Hibernate session that HibernateUtil supplies. Most lookups build an HQL
 * string from fragments (state conditions from makeSelectReviewsByStateFrag, participant joins for
 * roles, title and project filters), bind the named parameters those fragments use, and return the
 * raw query list. Creation, state change and deletion also write log entries and publish created,
 * state-changed or deleted events through EventManagerLocator. Deletion runs its own transaction
 * and removes dependent data before the review row itself. getReviewDetailsMap merges several
 * per-review aggregate queries into one map of row details ordered by review id.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.event.ReviewCreatedEventImpl;
import com.atlassian.crucible.event.ReviewDeletedEventImpl;
import com.atlassian.crucible.event.ReviewStateChangedEventImpl;
import com.evbevex.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.AuthorizationException;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdFormatException;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.RoleException;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.HqlUtil;
import com.evbevex.crucible.view.ReviewFilters;
import com.evbevex.crucible.view.RowDetail;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Cannot be instantiated; every member is static and reaches the database only through session().
 */
public class ReviewManager {
    /**
     * Roles are compared by reference in getRoleMatchString, so callers must pass these exact
     * instances; an equal Role built elsewhere leads to RoleException.
     */
    public static final Role AUTHOR = new Role("Author", 1);
    public static final Role MODERATOR = new Role("Moderator", 2);
    public static final Role REVIEWER = new Role("Reviewer", 3);
    public static final Role CREATOR = new Role("Creator", 4);

    private ReviewManager() {
    }

    /**
     * No session is cached in this class; each query asks HibernateUtil for the session current at
     * call time.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Persists the review through doCreateReview, then copies project defaults onto it: the
     * moderator and default repository only when set, every default reviewer, and the join flag.
     * The created event is published only after these are applied, so listeners see the defaulted
     * review.
     */
    public static Review createReviewWithDefaults(ProjectManager projectManager, Project project, String name) throws DbException {
        Review review = doCreateReview(projectManager, project, name);

        if (project.getDefaultModerator() != null) {
            review.setModerator(project.getDefaultModerator());
        }

        if (project.getDefaultRepositoryName() != null) {
            review.setDefaultSource(project.getDefaultRepositoryName());
        }

        Set<CrucibleUser> reviewers = project.getDefaultReviewers();
        for (CrucibleUser reviewer : reviewers) {
            review.addReviewer(reviewer);
        }

        review.setAllowReviewerToJoin(project.isAllowReviewersToJoin());

        sendReviewCreatedEvent(review);


        return review;
    }

    private static void sendReviewCreatedEvent(Review review) {
        EventManagerLocator.get().publishEvent(new ReviewCreatedEventImpl(review));
    }


    /**
     * Same as createReviewWithDefaults without the project defaults; the created event is
     * published straight after the review is saved.
     */
    public static Review createReview(ProjectManager projectManager, Project project, String name) {
        Review r = doCreateReview(projectManager, project, name);
        sendReviewCreatedEvent(r);
        return r;
    }
    
    /**
     * The review is saved before setProject and before logging, so getId() already holds the
     * identifier Hibernate assigned on save when the state-change and creation log lines are
     * written. The metrics version is fixed at the latest one at creation time. No event is
     * published here; both public creators do that themselves.
     */
    private static Review doCreateReview(ProjectManager projectManager, Project project, String name) {
        Review review = new Review(projectManager, project, name);
        session().save(review);
        review.setProject(project);
        LogManager.logStateChange(review.getStateName(), review.getId());
        LogManager.log("Review: " + review.getId() + " " + name + " created.");
        review.setMetricsVersion(MetricsManager.INSTANCE.getLatestVersion());
        return review;
    }

    /**
     * inState=false turns the single dead state into "review.stateName <> '<dead>'", so this
     * returns every review that is not dead.
     */
    public static Collection<Review> getReviews() {
        String[] states = new String[]{StateManager.INSTANCE.getDeadState().getName()};
        return getReviewsInState(null, states, false, "review");
    }

    /**
     * Maps a role constant to an HQL condition on the :user parameter; only CREATOR tests
     * review.creator, the others test the join alias p and that role's participant flag.
     */
    private static String getRoleMatchString(Role role) throws RoleException {
        String match;
        if (role == AUTHOR) {
            match = AUTHOR_MATCH;
        } else if (role == MODERATOR) {
            match = MODERATOR_MATCH;
        } else if (role == REVIEWER) {
            match = REVIEWER_MATCH;
        } else if (role == CREATOR) {
            match = CREATOR_MATCH;
        } else {
            throw new RoleException("Role " + role + " is not defined");
        }
        return match;
    }

    public static Collection getReviewIdsAsRoleInState(CrucibleUser user, Role role, String state) throws RoleException {
        return getReviewsAsRoleInState(user, role, state, "review.id");
    }

    /**
     * selector decides what each row is, e.g. "review.id" yields ids. For CREATOR no participant
     * join is added because its condition uses review.creator; for other roles participants are
     * joined as p. Example with MODERATOR: "select review.id from Review review join
     * review.participants p where review.stateName = :state and (:user = p.ruc.user and
     * p.moderator = true)".
     */
    private static Collection getReviewsAsRoleInState(CrucibleUser user, Role role, String state, String selector) throws RoleException {

        // The query joins the participants unless matching on the creator.
        String match = getRoleMatchString(role);

        String qstr = "select " + selector + " " +
                "from Review review " +
                (role == CREATOR ? "" : "join review.participants p ") +
                "where review.stateName = :state " +
                "and " + match;
        Query q = session().createQuery(qstr);
        q.setEntity("user", user);
        q.setString("state", state);
        return q.list();
    }

    /**
     * The three participant conditions refer to alias p, which exists only when the role is not
     * CREATOR; CREATOR_MATCH needs no join.
     */
    private static final String CREATOR_MATCH = ":user = review.creator";
    private static final String AUTHOR_MATCH = "(:user = p.ruc.user and p.author = true)";
    private static final String MODERATOR_MATCH = "(:user = p.ruc.user and p.moderator = true)";
    private static final String REVIEWER_MATCH = "(:user = p.ruc.user and p.reviewer = true)";

    /**
     * Runs the filter query selecting whole reviews, then keeps only those for which the viewer
     * passes the "action:viewReview" check, one review at a time in memory. Query order is kept,
     * and a review repeated by the role joins stays repeated.
     */
    public static List<Review> getVisibleReviews(Principal viewer, ReviewFilters.FilterDef f, String title, String grouper) {
        List<Review> allReviews = getReviewsAsRolesInStates(f, title, "review", grouper);

        List<Review> visibleReviews = new ArrayList<Review>();
        for (Review r : allReviews) {
            if (ReviewUtil.principalCanDoReviewAction(viewer, "action:viewReview", r)) {
                visibleReviews.add(r);
            }
        }
        return visibleReviews;
    }

    public static int countVisibleReviews(Principal viewer, ReviewFilters.FilterDef filter) {
        // The role joins can repeat a review, so the count is taken over distinct reviews.
        return new HashSet<Review>(getVisibleReviews(viewer, filter, null, null)).size();
    }

    /**
     * Each of author, moderator and reviewer adds its own participant join (auth, mod, rev), so
     * different roles can match different participant rows of one review. Role tests are combined
     * with "or" when f.orRoles is set, otherwise "and", inside one parenthesised group; that group
     * and the state, title, project and all-complete conditions are then chained with "and".
     * Parameters are bound only for conditions that were added, since Hibernate rejects a
     * parameter name the query does not contain.
     */
    public static <T> List<T> getReviewsAsRolesInStates(ReviewFilters.FilterDef f, String title, String selector, String grouper) {
        // States in f.state are matched with inState=true (any of them); a null or empty array
        // adds no state condition.
        String stateFrag = makeSelectReviewsByStateFrag(f.state, true);

        // Example with author and reviewer set, orRoles true and complete false: "( auth.author =
        // true and auth.user = :auth or rev.reviewer = true and rev.user = :rev and
        // rev.allComplete = false )". Because "and" binds tighter than "or", each role's pair of
        // tests stays together.
        String userMatch = f.author != null ? "( auth.author = true and auth.user = :auth " : null;

        String roleLogic = f.orRoles ? "or" : "and";
        if (f.moderator != null) {
            if (userMatch != null) {
                userMatch += roleLogic + " mod.moderator = true and mod.user = :mod ";
            } else {
                userMatch = "( mod.moderator = true and mod.user = :mod ";
            }
        }
        if (f.creator != null) {
            if (userMatch != null) {
                userMatch += roleLogic + " review.creator = :creator ";
            } else {
                userMatch = "( review.creator = :creator ";
            }
        }
        if (f.reviewer != null) {
            // f.complete tests only the matched reviewer's own allComplete flag;
            // f.allReviewersComplete, used below, tests the review-level field instead.
            final String completeTest = f.complete != null ? " and rev.allComplete = " + f.complete.booleanValue() : "";

            if (userMatch != null) {
                userMatch += roleLogic + " rev.reviewer = true and rev.user = :rev" + completeTest;
            } else {
                userMatch = "( rev.reviewer = true and rev.user = :rev" + completeTest;
            }
        }
        // Closes the group opened by whichever role was added first; with no role set userMatch
        // stays null and no role condition is added.
        if (userMatch != null) {
            userMatch += " )";
        }
        // Added only for a non-empty title; bound later as "%title%", so the name only has to
        // contain the title.
        final String titleMatch = StringUtil.nullOrEmpty(title) ? null : "review.name like :title";
        final String projectMatch = f.project == null ? null : "proj.key = :project";
        final String allCompleteMatch = f.allReviewersComplete == null ? null : "review.allReviewersComplete = :complete";

        String qstr = "select " + selector + " " +
                "from Review review " +
                (f.author != null ? "join review.participants auth " : "") +
                (f.moderator != null ? "join review.participants mod " : "") +
                (f.reviewer != null ? "join review.participants rev " : "") +
                (f.project != null ? "join review.project proj " : "");

        // Starts from an empty string and passes each fragment through HqlUtil.whereBuilder with
        // "and"; fragments for filters not in use are null.
        String where = HqlUtil.whereBuilder("", stateFrag, "and");
        where = HqlUtil.whereBuilder(where, userMatch, "and");
        where = HqlUtil.whereBuilder(where, titleMatch, "and");
        where = HqlUtil.whereBuilder(where, projectMatch, "and");
        where = HqlUtil.whereBuilder(where, allCompleteMatch, "and");

        // grouper is appended verbatim as a group by clause; null means no grouping.
        qstr += where + (grouper != null ? " group by " + grouper : "");


        Query q = session().createQuery(qstr);
        if (f.author != null) {
            q.setEntity("auth", f.author);
        }
        if (f.moderator != null) {
            q.setEntity("mod", f.moderator);
        }
        if (f.creator != null) {
            q.setEntity("creator", f.creator);
        }
        if (f.reviewer != null) {
            q.setEntity("rev", f.reviewer);
        }
        if (!StringUtil.nullOrEmpty(title)) {
            q.setString("title", "%" + title + "%");
        }
        if (f.project != null) {
            q.setString("project", f.project.getKey());
        }
        if (f.allReviewersComplete != null) {
            q.setBoolean("complete", f.allReviewersComplete);
        }

        // The element type depends on selector; with "review" each element is a Review entity.
        List<T> results = q.list();

        return results;
    }

    /**
     * Collects non-dead reviews whose lowercased name or description contains the term, reviews in
     * a state named by the term, and the review whose perma id equals the term, then adds
     * searchReviewProject's results. A HashSet merges both lists, so a review found both ways
     * appears once.
     */
    public static Set searchReviewForTerm(String term, String selector, String grouper) {

        Review r = null;
        // Matched against the term before lowercasing; "ABC-12" gives key "ABC" and number 12, and
        // the lookup compares keys lowercased. A term of that shape with no review leaves r null
        // and adds no id condition. A number too large for an int makes Integer.parseInt throw
        // NumberFormatException here, before the try block.
        Matcher m = PERMAID_PROG.matcher(term);
        if (m.matches()) {
            PermaIdKey permaKey = new PermaIdKey(m.group(1), Integer.parseInt(m.group(2)));
            r = getReviewByPermaId(permaKey);
        }
        // Locale.US keeps lowercasing independent of the default locale; the lowercased term is
        // used for the state-name check, both like parameters and the project search.
        term = term.toLowerCase(Locale.US);
        // When the term names a state, the state's name as StateManager returns it is inserted; a
        // matched perma id adds its review id directly.
        String qstr = "select " + selector + " " +
                "from Review review " +
                "where (lower(review.name) like :name " +
                "or lower(review.description) like :desc " +
                (StateManager.INSTANCE.isStateName(term) ? "or review.stateName = '" + StateManager.INSTANCE.getStateByName(term).getName() + "' " : "") +
                (r != null ? "or review.id = " + r.getId() + " " : "") +
                ") and review.stateName <> '" + StateManager.INSTANCE.getDeadState().getName() + "' " +
                (grouper != null ? "group by " + grouper : "");
        // Any exception here, including from searchReviewProject, is logged and null is returned,
        // so callers must handle null as well as an empty set.
        try {
            Query q = session().createQuery(qstr);
            q.setString("name", "%" + term + "%");
            q.setString("desc", "%" + term + "%");

            Set results = new HashSet();
            results.addAll(q.list());
            results.addAll(searchReviewProject(term, selector, grouper));
            return results;
        } catch (Exception e) {
            Logs.APP_LOG.error(e);
            return null;
        }

    }

    /**
     * Compares against lower(proj.key) without lowercasing the term itself, so it relies on the
     * caller passing a lowercase term, as searchReviewForTerm does. Dead reviews are excluded.
     */
    public static List searchReviewProject(String term, String selector, String grouper) {
        String qstr = "select " + selector + " " +
                "from Review review join review.project proj " +
                "where " +
                "lower(proj.key) like :term " +
                "and review.stateName <> :dead " +
                (grouper != null ? "group by " + grouper : "");
        Query q = session().createQuery(qstr);
        q.setString("term", "%" + term + "%");
        q.setString("dead", StateManager.INSTANCE.getDeadState().getName());
        return q.list();
    }

    /**
     * Counts each review under its latest state before date. Logs are read newest first, so the
     * first log seen for a review id is its state at that moment and older logs for the same id
     * are skipped. Example: review 7 logged Draft at t1 and Review at t2, both before date; Review
     * is met first and counted, Draft is skipped. Reviews with no log before date are not counted.
     */
    public static Map<String, Long> countStatesOn(Date date, Project project) {
        final String qstr = "select log from StateChangeLog log where log.reviewId in (select review.id from Review review where review.project = :project) and log.timeStamp < :date order by log.timeStamp desc";

        Query q = session().createQuery(qstr);
        q.setTimestamp("date", date);
        q.setEntity("project", project);
        List<StateChangeLog> logs = (List<StateChangeLog>) q.list();
        HashSet<Integer> reviews = new HashSet<Integer>();
        Object2LongOpenHashMap stateCounts = new Object2LongOpenHashMap();
        // Makes getLong return 0 for a state not yet counted, so the first hit stores 1.
        stateCounts.defaultReturnValue(0L);
        for (StateChangeLog log : logs) {
            if (!reviews.contains(log.getReviewId())) {
                long count = stateCounts.getLong(log.getNewState());
                stateCounts.put(log.getNewState(), ++count);
                reviews.add(log.getReviewId());
            }
        }

        return stateCounts;
    }

    /**
     * Feeds the processor every log whose state was in effect at some point in the window: stamped
     * before to, and either never superseded or superseded after from. Ordering by review id then
     * time gives each review's history as one contiguous, chronological run. afterFinalRecord is
     * called once after the loop, even when no rows match; an exception from handle skips it.
     */
    public static void processLogRecords(Date from, Date to, Project project, LogRecordProcessor processor) {
        final String qstr = "select log from StateChangeLog log, Review review " +
                "where log.timeStamp < :to and (log.superseded = null or log.superseded > :from) and " +
                "review.id = log.reviewId and review.project = :project order by log.reviewId, log.timeStamp";

        Query q = session().createQuery(qstr);
        q.setTimestamp("to", to);
        q.setTimestamp("from", from);
        q.setEntity("project", project);

        for (StateChangeLog log : (List<StateChangeLog>) q.list()) {
            processor.handle(log);
        }
        processor.afterFinalRecord();
    }


    /**
     * Matches reviews in any of the given states across all projects.
     */
    public static Collection<Review> getReviewsInStates(String[] states) {
        return getReviewsInState(null, states, true, "review");
    }

    /**
     * Same as the overload above, limited to one project.
     */
    public static Collection<Review> getReviewsInStates(Project project, String[] states) {
        return getReviewsInState(project, states, true, "review");
    }

    //TODO remove collection as return type...
    private static Collection<Review> getReviewsInState(Project project, String[] states, boolean inState, String selector) {
        // An empty array returns null rather than an empty collection; a null array fails on
        // states.length.
        if (states.length == 0) return null;
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        // The project condition is chained with "and" after the state condition and bound below.
        if (project != null) {
            stateFrag = HqlUtil.whereBuilder(stateFrag, "review.project = :project", "and");
        }
        Query q = session().createQuery("select " + selector + " from Review review " + (stateFrag == null ? "" : "where " + stateFrag));
        if (project != null) {
            q.setEntity("project", project);
        }

        // Make a typed collection so consumer doesn't have to cast results object.
        return Collections.checkedCollection(new LinkedList<Review>(q.list()), Review.class);
    }


    /**
     * Builds a parenthesised test on review.stateName: inState true joins equalities with "or"
     * (any listed state), false joins inequalities with "and" (none of them). Null or empty input
     * returns null, which callers read as no state restriction. Example: {"A","B"} with false
     * gives "(review.stateName <> 'A' and review.stateName <> 'B' )". Names are placed literally
     * between single quotes.
     */
    private static String makeSelectReviewsByStateFrag(String[] states, boolean inState) {

        if (states == null || states.length == 0) {
            return null;
        }

        final String cond = inState ? "=" : "<>";
        final String logic = inState ? "or" : "and";

        String qstr = ("(review.stateName " + cond + " '" + states[0] + "' ");

        for (int i = 1; i < states.length; i++) {
            String state = states[i];
            qstr += (logic + " review.stateName " + cond + " '" + state + "' ");
        }

        return qstr + ")";

    }

    /**
     * The key allows letters, digits and hyphens; since it is greedy and the whole string must
     * match, the number is what follows the last hyphen: "A-1-2" gives key "A-1" and number 2.
     */
    public static final String PERMAID_KEY_PATTERN = "([A-Za-z0-9\\-]+)";
    public static final String PERMAID_PATTERN = PERMAID_KEY_PATTERN + "-(\\d+)";
    public static final Pattern PERMAID_PROG = Pattern.compile(PERMAID_PATTERN);


    /**
     * Rows are Object[] {id, name, description, createDate, stateName, creator} ordered by id.
     * length 0 returns all rows; otherwise start is the offset and length the limit.
     */
    private static List getReviewRowDetail(int start, int length, String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final String qstr = "select review.id, review.name, review.description, review.createDate, review.stateName, review.creator from Review review " +
                (stateFrag == null ? "" : "where " + stateFrag + " ") +
                "order by review.id";

        final Query q = session().createQuery(qstr);
        if (length != 0) {
            q.setFirstResult(start);
            q.setMaxResults(length);
        }
        return q.list();
    }

    /**
     * Rows are {review id, author user, moderator user}, pairing every author participant with
     * every moderator participant of the same review; two authors give two rows, and a review
     * lacking either role gives none.
     */
    public static List getReviewAuthorModerators(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final String qstr = "select review.id, p1.user, p2.user " +
                "from Review review join review.participants p1 join review.participants p2 where " +
                (stateFrag == null ? "" : stateFrag + " and ") +
                "p1.author = true and p2.moderator = true " +
                "order by review.id";
        final Query q = session().createQuery(qstr);
        return q.list();
    }

    /**
     * Rows are {review id, key, number} for each perma id record whose key equals the review's
     * project key; records under other keys are left out.
     */
    public static List getReviewPermaIds(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);

        final String qstr = "select review.id, rpid.permaIdKey.key, rpid.permaIdKey.number " +
                "from Review review join review.project p, ReviewPermaId rpid where " +
                (stateFrag == null ? "" : stateFrag + " and ") +
                "rpid.review = review and p.key = rpid.permaIdKey.key " +
                "order by review.id";
        final Query q = session().createQuery(qstr);
        return q.list();
    }

    /**
     * Rows are {review id, count} of reviewer participants marked allComplete; reviews with no
     * such reviewer are absent rather than zero.
     */
    public static List getReviewCompletedReviewersCount(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select review.id, count(p) " +
                        "from Review review join review.participants p where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "p.reviewer = true and p.allComplete = true " +
                        "group by review.id");
        return q.list();
    }

    /**
     * Like the completed count but for reviewers not yet complete; reviews with none are absent.
     */
    public static List getReviewActiveReviewersCount(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select review.id, count(p) " +
                        "from Review review join review.participants p where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "p.reviewer = true and p.allComplete = false " +
                        "group by review.id");
        return q.list();
    }

    /**
     * Counts review-level comments that are neither deleted nor drafts; reviews without any are
     * absent.
     */
    public static List getReviewCommentCount(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select review.id, count(comment.id) " +
                        "from Review review join review.comments comment where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "comment.deleted = false and comment.draft = false " +
                        "group by review.id");
        return q.list();
    }

    /**
     * Counts reviews in any of the given states that include fr among their file revisions; count
     * distinct keeps a review counted once even if fr appears in it several times. Null or empty
     * states apply no state condition.
     */
    public static int countReviewsInStateContainingFileRevision(String[] states, CrucibleRevision fr) {
        String stateFrag = makeSelectReviewsByStateFrag(states, true);
        final Query q = session().createQuery(
                "select count(distinct review) " +
                        "from Review review join review.frxs frx where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "frx.frr.fileRevision = :fr");
        q.setEntity("fr", fr);
        final Number result = (Number) q.uniqueResult();
        return result.intValue();
    }


    /**
     * Counts comments attached to the review's file revisions; distinct keeps a comment linked
     * through several revision entries counted once.
     */
    public static List getReviewFrxsCommentCount(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select review.id, count(distinct rc.comment.id) " +
                        "from Review review join review.frxs frx join frx.revisionComments rc where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "rc.comment.deleted = false and rc.comment.draft = false " +
                        "group by review.id");
        return q.list();

    }

    /**
     * Rows are {review id, number of FileRevisionExtraInfo rows} matched through frx.review.id;
     * reviews without any are absent.
     */
    private static List getReviewAndFrxCount(String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select frx.review.id, count(frx) " +
                        "from Review review, FileRevisionExtraInfo frx " +
                        "where frx.review.id = review.id" +
                        (stateFrag == null ? "" : "and " + stateFrag) +
                        " group by frx.review.id");

        return q.list();
    }

    /**
     * Counts the project's reviews created after startDate up to and including endDate, leaving
     * out dead and draft reviews; two periods sharing a boundary count a review at that instant
     * only in the earlier one.
     */
    public static int countReviewsCreatedInPeriod(Date startDate, Date endDate, Project project) {
        Query q = session().createQuery("select count(review) from Review review where review.project = :project and review.createDate > :startDate and review.createDate <= :endDate and review.stateName != :deadState and review.stateName != :draftState");
        q.setEntity("project", project);
        q.setTimestamp("startDate", startDate);
        q.setTimestamp("endDate", endDate);
        q.setString("deadState", StateManager.INSTANCE.getDeadState().getName());
        q.setString("draftState", StateManager.INSTANCE.getDraftState().getName());
        return ((Long) q.uniqueResult()).intValue();
    }

    /**
     * Returns the children that are not dead.
     */
    public static List<Review> getReviewChildren(Review parent) {
        return getReviewChildren(parent, new String[]{StateManager.INSTANCE.getDeadState().getName()}, false);
    }

    /**
     * Matches children through review.parentReview; an empty states array adds no state condition,
     * so every child is returned.
     */
    public static List<Review> getReviewChildren(Review parent, String[] states, boolean inState) {
        String stateFrag = makeSelectReviewsByStateFrag(states, inState);
        final Query q = session().createQuery(
                "select review from Review review " +
                        "where " +
                        (stateFrag == null ? "" : stateFrag + " and ") +
                        "review.parentReview = :parent");
        q.setEntity("parent", parent);
        return (List<Review>) q.list();
    }


    /**
     * Boxing selects the Integer overload, which loads by primary key.
     */
    public static Review getReviewById(int id) {
        return getReviewById(new Integer(id));
    }


    /**
     * Parses a "KEY-N" string and looks the review up; null or a string not fitting
     * PERMAID_PATTERN throws PermaIdFormatException, and a well-formed id with no review returns
     * null.
     */
    public static Review getReviewByPermaId(String permaId) throws PermaIdFormatException {
        if (permaId == null) {
            throw new PermaIdFormatException("Null Review PermaId");
        }

        Matcher m = PERMAID_PROG.matcher(permaId);
        if (m.matches()) {
            PermaIdKey permaKey = new PermaIdKey(m.group(1), Integer.parseInt(m.group(2)));
            return getReviewByPermaId(permaKey);
        }
        throw new PermaIdFormatException(permaId + " is an invalid Review PermaId");
    }

    /**
     * Keys are compared case-insensitively by lowercasing both sides; uniqueResult gives null when
     * nothing matches.
     */
    public static Review getReviewByPermaId(PermaIdKey permaKey) {
        final Query q = session().createQuery("select rpid.review from ReviewPermaId rpid where lower(rpid.permaIdKey.key) = :key and rpid.permaIdKey.number = :number");
        q.setString("key", permaKey.getKey().toLowerCase(Locale.US));
        q.setInteger("number", permaKey.getNumber());
        return (Review) q.uniqueResult();
    }

    /**
     * Session.get returns null when no review has this id.
     */
    public static Review getReviewById(Integer id) {
        return (Review) session().get(Review.class, id);
    }


    /**
     * Delegates directly to getReviewById(Integer).
     */
    public static Review getById(Integer id) {
        return getReviewById(id);
    }

    /**
     * Loads every review's base row first, ordered by id, so the LinkedHashMap iterates in id
     * order; each later query fills fields by looking up its id in that map. Reviews with no row
     * in a count query keep whatever value RowDetail holds for that field.
     */
    public static LinkedHashMap<Integer, RowDetail> getReviewDetailsMap() {
        LinkedHashMap<Integer, RowDetail> reviewDetails = new LinkedHashMap<Integer, RowDetail>();

        List details = ReviewManager.getReviewRowDetail(0, 0, null, true);
        for (Object detail : details) {
            Object[] objects = (Object[]) detail;
            RowDetail rd = new RowDetail(objects);
            reviewDetails.put(rd.getId(), rd);
        }
        List permaIds = ReviewManager.getReviewPermaIds(null, true);
        for (Object permaId : permaIds) {
            Object[] objects = (Object[]) permaId;
            RowDetail rd = reviewDetails.get((Integer) objects[0]);
            // The perma id is built as "key-number", e.g. key "CR" and number 5 give "CR-5"; if a
            // review has several matching records, the last row wins.
            rd.setPermaId("" + objects[1] + "-" + objects[2]);
        }
        List authmod = ReviewManager.getReviewAuthorModerators(null, true);
        for (Object anAuthmod : authmod) {
            Object[] objects = (Object[]) anAuthmod;
            // A review with several authors or moderators ends with the pair from its last row.
            RowDetail rd = reviewDetails.get((Integer) objects[0]);
            rd.setAuthor((CrucibleUser) objects[1]);
            rd.setModerator((CrucibleUser) objects[2]);
        }
        List activeCount = ReviewManager.getReviewActiveReviewersCount(null, true);
        for (Object anActiveCount : activeCount) {
            Object[] objects = (Object[]) anActiveCount;
            reviewDetails.get((Integer) objects[0]).setActiveCount((Long) objects[1]);
        }
        List completedCount = ReviewManager.getReviewCompletedReviewersCount(null, true);
        for (Object aCompletedCount : completedCount) {
            Object[] objects = (Object[]) aCompletedCount;
            reviewDetails.get((Integer) objects[0]).setCompletedCount((Long) objects[1]);
        }
        List reviews = ReviewManager.getReviewAndFrxCount(null, true);
        for (Object row : reviews) {
            Object[] review = (Object[]) row;
            reviewDetails.get((Integer) review[0]).setFileCount((Long) review[1]);
        }


        // review-level and file-level comment counts are fetched as two separate count queries
        List comments = ReviewManager.getReviewCommentCount(null, true);
        for (Object comment : comments) {
            Object[] objects = (Object[]) comment;
            reviewDetails.get((Integer) objects[0]).setReviewCommentCount((Long) objects[1]);
        }
        List frxComments = ReviewManager.getReviewFrxsCommentCount(null, true);
        for (Object frxComment : frxComments) {
            Object[] objects = (Object[]) frxComment;
            reviewDetails.get((Integer) objects[0]).setFileCommentCount((Long) objects[1]);
        }

        return reviewDetails;
    }

    /**
     * Returns true after the commit, or logs a HibernateException and returns false; other
     * exceptions propagate. permaId and id are read before anything changes so the messages can
     * still name the review. rollbackTransaction runs on every path. Comments are removed and
     * flushed before the remaining ones are cleaned; the parent, participant and child links are
     * cleared and flushed before revisions, patches and uploads go, and only then is the review
     * removed from its project and deleted.
     */
    public static boolean deleteReview(Review review) {

        String permaId = review.getPermaId();
        int id = review.getId();
        try {
            HibernateUtil.beginTransaction();

            // delete all the notifications tied to this review...
            NotificationManager.getInstance().deleteNotifications(review);
            // and the comments

            review.deleteAllComments();
            HibernateUtil.bounceTransaction();
            // clean up the review's remaining comments
            CommentManager.cleanReviewComments(review);
            // clear the parent
            review.setParentReview(null);
            // clear participants
            review.getParticipants().clear();

            // clear the children
            clearChildren(review);

            // now flush all these changes
            HibernateUtil.bounceTransaction();

            // Now delete associated revisions
            removeRevisions(review);
            // Delete any patch revisions
            deletePatchRevisions(review);
            deleteUploadRevisions(review);

            // remove the review from the project.
            review.getProject().removeReview(review);

            // remove from the database
            session().delete(review);

            // finish everything.
            HibernateUtil.commitTransaction();
            // Reads the id from the in-memory review after deletion; the deleted event is
            // published only when the commit succeeded.
            LogManager.logStateChange("Deleted", review.getId());
            Logs.APP_LOG.info("Deleted review " + permaId);
            EventManagerLocator.get().publishEvent(new ReviewDeletedEventImpl(review));

            return true;
        } catch (HibernateException e) {
            Logs.APP_LOG.error("Trying to delete review " + permaId + "(" + id + ")", e);
            return false;
        } finally {
            HibernateUtil.rollbackTransaction();
        }
    }

    /**
     * Throws AuthorizationException when ReviewUtil refuses the action or the current state has no
     * transition for it. Otherwise the transition's scripts run while the review is still in the
     * old state, then the state is set, the notification noted, the change logged, the new state's
     * entry scripts run, invites processed and the event published. oldState is read before
     * setState so the event carries both states; script exceptions reach the caller.
     */
    public static void changeState(Review review, String action, CrucibleUser user) throws Exception {
        if (ReviewUtil.canDoReviewAction(action, review)) {
            StateTransition st = review.getState().getTransition(action);
            State oldState = review.getState();
            if (st != null) {

                final ActionManager actionManager = ActionManager.getInstance();
                st.processScripts(user, review, actionManager);

                review.setState(st.getNextState());
                getNotificationManager().noteStateChange(review, user);

                // Log the state change.
                LogManager.logStateChange(review.getState().toString(), review.getId());
                LogManager.log(review.getPermaId() + ": " + review.getName() +
                        ", user " + user.getDisplayName() + ", did " + action + ". Changed to state: " + review.getState());
                review.getState().processEntryScripts(user, review, actionManager);

                InviteManager.processReviewStateChange(st, review);

                EventManagerLocator.get().publishEvent(new ReviewStateChangedEventImpl(review, oldState, review.getState(), action));
            } else
                throw new AuthorizationException("You can't do " + action + " in state " + review.getState().getName());
        } else {
            throw new AuthorizationException("Crucible unauthorised action.");
        }
    }

    /**
     * Looked up from the Spring context on each call rather than held in a field.
     */
    private static NotificationManager getNotificationManager() {
        return (NotificationManager) SpringContext.getComponent("notificationManager");
    }

    /**
     * new String[0] applies no state filter, so every child, dead ones included, is unlinked from
     * the review being deleted.
     */
    private static void clearChildren(Review review) {
        final List<Review> children = getReviewChildren(review, new String[0], false);
        for (Review child : children) {
            child.setParentReview(null);
        }
    }

    /**
     * A revision that cannot be removed is logged as a warning and deletion carries on.
     */
    private static void removeRevisions(Review review) {
        List<CrucibleRevision> revisions = review.getFileRevisions();
        for (CrucibleRevision fr : revisions) {
            if (!review.removeFileRevision(fr)) {
                Logs.APP_LOG.warn("Couldn't remove revision " + fr.getRevInfoKey() + " from review " + review.getPermaId() + " while deleting review");
            }
        }
    }

    /**
     * For each patch its revisions are deleted and the list cleared, then the upload item is read
     * before being detached so it can still be deleted; an IOException from detaching is logged
     * and the upload is deleted anyway. The review's patches are deleted last.
     */
    private static void deletePatchRevisions(Review review) {
        List<Patch> patches = PatchManager.findReviewPatches(review);
        for (Patch patch : patches) {
            for (CrucibleRevision cruRev : patch.getFileRevisions()) {
                FileRevisionManager.deleteCruRevision(cruRev);
            }
            patch.getFileRevisions().clear();
            UploadItem ui = patch.getUploadItem();
            try {
                patch.setUploadItem(null);
            } catch (IOException e) {
                Logs.APP_LOG.error(e);
            }
            UploadManager.deleteUpload(ui);
        }
        PatchManager.deleteReviewPatches(review);
    }

    /**
     * Upload revisions are found by the key "UPLOAD:" plus the review id, e.g. "UPLOAD:42" for
     * review 42; each upload item is detached before being deleted, and revisions without one are
     * simply deleted.
     */
    private static void deleteUploadRevisions(Review review) {
        List<CrucibleRevision> uploadRevs = FileRevisionManager.getRevisions("UPLOAD:" + review.getId());
        for (CrucibleRevision cruRev : uploadRevs) {
            UploadItem ui = cruRev.getUploadItem();
            cruRev.setUploadItem(null);
            if (ui != null) {
                UploadManager.deleteUpload(ui);
            }
            FileRevisionManager.deleteCruRevision(cruRev);
        }
    }

}
