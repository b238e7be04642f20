/*
 * Saves, loads, counts, searches and publishes review comments through the Hibernate session from
 * HibernateUtil, building HQL strings whose optional filters are appended only when the matching
 * argument is set and then bound under the same conditions. Creating a comment only saves it.
 * Publishing is a separate step that clears the draft flag, sends a reply or comment notification
 * and fires an update event through EventManagerLocator. Revision comments tie comments to file
 * revisions; createCommentPairs groups them by comment, and CommentPairComparator orders the
 * groups by line number. Defect reports reuse the criteria search with a count selector, selecting
 * one metric at a time on shared search data.
 */
package com.evbevex.crucible.model.managers;

import com.atlassian.crucible.event.CommentCreatedEventImpl;
import com.atlassian.crucible.event.CommentDeletedEventImpl;
import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.evbevex.crucible.actions.search.comment.CommentSearchData;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.reports.Period;
import com.evbevex.crucible.reports.commentsDefects.DefectReportDO;
import com.evbevex.crucible.util.HqlUtil;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Static helpers only; every method asks session() afresh, so all of them work on whatever session
 * HibernateUtil.currentSession() returns at call time.
 */
public class CommentManager {

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Convenience method for creating a comment.  This will not publish the new comment - for that, the notification must
     * have the review and comment set properly, and {@link com.evbevex.crucible.notification.NotificationManager#noteCommented(Review, Comment)}
     * must be called.
     *
     * @param message the message to set on comment
     * @param review the review to link with
     * @param user the user creating the comment
     * @return the saved comment
     */
    public static Comment createComment(String message, Review review, CrucibleUser user) {
        Comment c = new Comment();
        c.setMessage(message);
        c.setUser(user);
        c.setReview(review);
        // Only the save happens here; no created event is fired, so callers that want one call
        // publishCommentCreatedEvent afterwards.
        CommentManager.session().save(c);
        return c;
    }

    /**
     * The event takes its review from the comment itself, so the review must be set first, as
     * createComment does.
     */
    public static void publishCommentCreatedEvent(Comment comment) {
        EventManagerLocator.get().publishEvent(new CommentCreatedEventImpl(comment.getReview(), comment));
    }

    public static Comment getById(Integer id) {
        return (Comment) CommentManager.session().get(Comment.class, id);
    }

    public static List getComments() {
        return CommentManager.session().createQuery("from Comment").list();
    }

    /**
     * The event is published after the session delete and carries the review passed by the caller,
     * not one read from the comment.
     */
    public static void deleteComment(Comment comment, Review review) {
        CommentManager.session().delete(comment);
        EventManagerLocator.get().publishEvent(new CommentDeletedEventImpl(review, comment));

    }


    /**
     * Only draft is fixed; deleted and defect stay null, so deleted drafts are returned too. The
     * query becomes "... where :review = comment.review and comment.user = :user and comment.draft
     * = :draft".
     */
    public static List<Comment> getUserReviewDraftComments(Review review, CrucibleUser user) {
        return getReviewComments(review, user, true, null, null);
    }

    /**
     * A null argument means "do not filter on this". The "and " after the review clause is added
     * only when some filter is present. For example, user=u and draft=true give "... :review =
     * comment.review and comment.user = :user and comment.draft = :draft"; all null leaves only
     * the review clause.
     */
    public static List<Comment> getReviewComments(Review review, CrucibleUser user, Boolean draft, Boolean deleted, Boolean defect) {
        boolean allNull = user == null
                && defect == null
                && deleted == null
                && draft == null;
        Query q = CommentManager.session().createQuery("select comment from Comment comment where :review = comment.review " +
                (!allNull ? "and " : "") +
                (user != null ? "comment.user = :user and " : "") +
                (defect != null ? "comment.defectRaised = :defect and " : "") +
                (deleted != null ? "comment.deleted = :deleted and " : "") +
                (draft != null ? "comment.draft = :draft" : "")
        );
        // Each parameter is bound under exactly the same null test that added its clause, so the
        // two sets of conditions must be kept in step when a filter is added.
        q.setEntity("review", review);
        if (defect != null) {
            q.setBoolean("defect", defect.booleanValue());
        }
        if (deleted != null) {
            q.setBoolean("deleted", deleted.booleanValue());
        }
        if (draft != null) {
            q.setBoolean("draft", draft.booleanValue());
        }
        if (user != null) {
            q.setEntity("user", user);
        }

        return q.list();
    }

    /**
     * Try to delete all comments and their replies associated with this review.
     *
     * @param review - review which comments and replies will be deleted
     */
    public static void cleanReviewComments(Review review) {
        // With every filter null, this fetches all of the review's comments, drafts and deleted
        // ones included.
        List<Comment> comments = getReviewComments(review, null, null, null, null);
        Comment comment;
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext();) {
            comment = iterator.next();
            // Replies are removed and the fields cleared before the comment itself is deleted.
            comment.deleteAllComments(); // delete all replies
            comment.clearFields(); // clear all fields
            // Each comment is deleted inside its own try, so one failure is logged and the
            // remaining comments are still processed.
            try {
                deleteComment(comment, review);
            } catch (Exception e) {
                Logs.APP_LOG.error("problem deleteing comment " + comment.getId(), e);
                // if a comment can't be deleted, keep going with the rest
            }
        }

    }

    /**
     * Counts the user's drafts that are not flagged deleted; defect status is ignored.
     */
    public static int countDraftComments(Review review, CrucibleUser user) {
        return getReviewCommentCount(review, user, Boolean.TRUE, Boolean.FALSE, null);
    }

    public static int getReviewCommentCount(Review review, CrucibleUser user, Boolean draft, Boolean deleted, Boolean defect) {
        // Here the review clause is always followed by "and ", and only the draft clause ends
        // without one, so callers pass a non-null draft, as countDraftComments does.
        Query q = CommentManager.session().createQuery("select count(distinct comment.id) from Comment comment where :review = comment.review and " +
                (user != null ? "comment.user = :user and " : "") +
                (defect != null ? "comment.defectRaised = :defect and " : "") +
                (deleted != null ? "comment.deleted = :deleted and " : "") +
                (draft != null ? "comment.draft = :draft" : "")
        );
        q.setEntity("review", review);
        if (defect != null) {
            q.setBoolean("defect", defect);
        }
        if (deleted != null) {
            q.setBoolean("deleted", deleted);
        }
        if (draft != null) {
            q.setBoolean("draft", draft);
        }
        if (user != null) {
            q.setEntity("user", user);
        }

        // HQL count returns a Long, which is narrowed to int.
        return ((Long) q.uniqueResult()).intValue();

    }

    public static int countReviewGeneralComment(Review review, CrucibleUser user, Boolean draft, Boolean deleted, Boolean defect) {
        // Counts only comments reached through the review's comments collection; distinct keeps
        // each comment id once across the join.
        Query q = CommentManager.session().createQuery("select count(distinct comment.id) from Review review join review.comments comment where :review = review and " +
                (user != null ? "comment.user = :user and " : "") +
                (defect != null ? "comment.defectRaised = :defect and " : "") +
                (deleted != null ? "comment.deleted = :deleted and " : "") +
                (draft != null ? "comment.draft = :draft" : "")
        );
        q.setEntity("review", review);
        if (defect != null) {
            q.setBoolean("defect", defect);
        }
        if (deleted != null) {
            q.setBoolean("deleted", deleted);
        }
        if (draft != null) {
            q.setBoolean("draft", draft);
        }
        if (user != null) {
            q.setEntity("user", user);
        }

        return ((Long) q.uniqueResult()).intValue();
    }

    public static int getReviewFrxsCommentCount(Review review, CrucibleUser user, Boolean draft, Boolean deleted, Boolean defect) {
        // Counts comments attached to file revisions of the review. Distinct is needed because one
        // comment can have several RevisionComments (see CommentPair's two sides).
        Query q = CommentManager.session().createQuery("select count(distinct rc.comment.id) from Review review join review.frxs frx join frx.revisionComments rc where :review = review and " +
                (user != null ? "rc.comment.user = :user and " : "") +
                (defect != null ? "rc.comment.defectRaised = :defect and " : "") +
                (deleted != null ? "rc.comment.deleted = :deleted and " : "") +
                (draft != null ? "rc.comment.draft = :draft" : "")
        );
        q.setEntity("review", review);
        if (defect != null) {
            q.setBoolean("defect", defect);
        }
        if (deleted != null) {
            q.setBoolean("deleted", deleted);
        }
        if (draft != null) {
            q.setBoolean("draft", draft);
        }
        if (user != null) {
            q.setEntity("user", user);
        }

        return ((Long) q.uniqueResult()).intValue();
    }

    public static Collection<Comment> getRevisionCommentComments(Review review) {
        // The checked list makes addAll throw ClassCastException if the query yields anything
        // other than Comment.
        List<Comment> l = Collections.checkedList(new ArrayList<Comment>(), Comment.class);
        l.addAll(getRevisionComments("rc.comment", review));
        return l;
    }

    public static List<RevisionComment> getRevisionComments(Review review) {
        return getRevisionComments("rc", review);
    }

    /**
     * The selector is spliced into the select clause: "rc" yields RevisionComment rows and
     * "rc.comment" yields their Comments. The raw List return lets both public callers share this
     * query.
     */
    private static List getRevisionComments(String selector, Review review) {
        Query q = CommentManager.session().createQuery("select " + selector + " from FileRevisionExtraInfo frx join frx.revisionComments rc " +
                "where frx.frr.review = :review");
        q.setEntity("review", review);
        return q.list();
    }

    public static String getFilePath(Comment comment) {
        RevisionComment rc = findRevisionComment(comment);
        // An empty string, not null, is returned when the comment has no revision comment.
        return rc == null ? "" : rc.getFrx().getFileRevision().getPath();
    }

    public static RevisionComment findRevisionComment(Comment comment) {
        // Only revision comments are looked up. When several RevisionComments share the comment,
        // the first result is used.
        if (comment.isRevision()) {
            Query q = CommentManager.session().createQuery("Select rc from FileRevisionExtraInfo frx join frx.revisionComments rc where rc.comment = :comment");
            q.setEntity("comment", comment);
            return (RevisionComment) HqlUtil.getFirstResultOrNull(q);
        } else {
            return null;
        }
    }

    /**
     * Quick search. The term, wrapped in % on both sides, is matched with "or" against the lowered
     * message and user name. The literal terms "defect" and "draft" each add extra "or" clauses.
     */
    public static List searchComments(String term, CrucibleUser user, String selector) {
        boolean draft = false;

        String where = null;
        where = HqlUtil.whereBuilder(where, "lower(comment.message) like :term", "or");
        where = HqlUtil.whereBuilder(where, "lower(comment.user.userName) like :term", "or");

        if ("defect".equals(term)) {
            where = HqlUtil.whereBuilder(where, "comment.defectRaised = true", "or");
            where = HqlUtil.whereBuilder(where, "comment.defectApproved = true", "or");
        }

        // For "draft", the clause restricts drafts to the given user, and the user parameter is
        // bound only in this case. For example, term "draft" matches messages or names like
        // %draft% or any of the user's drafts.
        if ("draft".equals(term)) {
            draft = true;
            where = HqlUtil.whereBuilder(where, "comment.draft = true and comment.user = :user", "or");
        }

        // The caller's selector decides what is returned (entities or a count). Rows are ordered
        // by highest review id first.
        String qstr = "select " + selector + " " +
                "from Comment comment " + where +
                " order by comment.review.id desc";
        Query q = CommentManager.session().createQuery(qstr);
        if (draft) {
            q.setEntity("user", user);
        }
        q.setString("term", "%" + term + "%");
        return q.list();
    }


    /**
     * Criteria search over non-draft comments. Each optional criterion adds one "and" clause here
     * and is bound later under the same test.
     */
    public static List searchComments(CommentSearchData searchData, String selector) {

        String where = "";
        where = HqlUtil.whereBuilder(where, "comment.draft = false", "and");
        if (searchData.getPeriod().getFrom() != null) {
            where = HqlUtil.whereBuilder(where, "comment.createDate >= :from", "and");
        }
        if (searchData.getPeriod().getTo() != null) {
            where = HqlUtil.whereBuilder(where, "comment.createDate <= :to", "and");
        }

        if (!StringUtil.nullOrEmpty(searchData.getText())) {
            where = HqlUtil.whereBuilder(where, "comment.message like :message", "and");
        }

        if (!StringUtil.nullOrEmpty(searchData.getAuthorName())) {
            where = HqlUtil.whereBuilder(where, "comment.user.userName = :user", "and");
        }
        if (searchData.getProjectId() != null) {
            where = HqlUtil.whereBuilder(where, "comment.review.project.id = :project", "and");
        }
        if (searchData.getReview() != null) {
            where = HqlUtil.whereBuilder(where, "comment.review = :review", "and");
        }

        // The first state opens a parenthesis and joins with "and", the rest join with "or", and
        // the bracket is closed after the loop. For example, {"Review","Closed"} gives (stateName
        // = :state0 or stateName = :state1).
        if (searchData.getState() != null && searchData.getState().length > 0) {
            for (int i = 0; i < searchData.getState().length; i++) {
                where = HqlUtil.whereBuilder(where, (i == 0 ? "(" : "") +
                        "comment.review.stateName = :state" + i, (i == 0 ? "and" : "or"));
            }
            where += ") ";
        }

        // Comments only excludes raised defects, and defects only keeps just raised defects. Both
        // or neither adds no defect filter.
        if (searchData.isComments() && !searchData.isDefects()) {
            where = HqlUtil.whereBuilder(where, "comment.defectRaised != true", "and");
        }
        if (!searchData.isComments() && searchData.isDefects()) {
            where = HqlUtil.whereBuilder(where, "comment.defectRaised = true", "and");
        }
        if (searchData.isNotDeleted()) {
            where = HqlUtil.whereBuilder(where, "comment.deleted = false", "and");
        }

        // Each selected metric gets its own join alias fieldN, so several metrics can each match a
        // different field row. The field id is written into the string, while the metric name is
        // bound.
        int i = 0;
        for (CommentSearchData.MetricDO mdo: searchData.getMetrics()) {
            if (mdo.isSelected()) {
                i++;

                where = HqlUtil.whereBuilder(where, "field" + i + ".name = :metricName" + i, "and");
                where = HqlUtil.whereBuilder(where, "field" + i + ".intVal = " +
                        mdo.getFieldId(), "and");
            }
        }
        String qstr = "select " + selector + " " +
                "from Comment comment ";
        // The joins must precede the where text, so they are emitted here from the count i
        // collected above. For example, two selected metrics add "join comment.fieldList field1
        // join comment.fieldList field2".
        for (int j = 1; j <= i; j++) {
            qstr += "join comment.fieldList field" + j + " ";
        }
        qstr += where;


        Query q = CommentManager.session().createQuery(qstr);

        if (searchData.getPeriod().getFrom() != null) {
            q.setTimestamp("from", searchData.getPeriod().getFrom());
        }
        if (searchData.getPeriod().getTo() != null) {
            q.setTimestamp("to", searchData.getPeriod().getTo());
        }
        if (!StringUtil.nullOrEmpty(searchData.getText())) {
            q.setString("message", "%" + searchData.getText() + "%");
        }
        if (!StringUtil.nullOrEmpty(searchData.getAuthorName())) {
            q.setString("user", searchData.getAuthorName());
        }
        if (searchData.getProjectId() != null) {
            q.setInteger("project", searchData.getProjectId());
        }
        if (searchData.getReview() != null) {
            q.setEntity("review", searchData.getReview());
        }
        // States are bound with the same 0-based index used when building the clause.
        if (searchData.getState() != null) {
            for (int s = 0; s < searchData.getState().length; s++) {
                q.setString("state" + s, searchData.getState()[s]);
            }
        }
        // Metric names are bound with a 1-based counter in the same iteration order as the clause
        // loop, so metricName1 pairs with field1.
        int metricIndex = 0;
        for (CommentSearchData.MetricDO mdo: searchData.getMetrics()) {
            if (mdo.isSelected()) {
                metricIndex++;
                q.setString("metricName" + metricIndex, mdo.getMetricName());
            }
        }

        return q.list();
    }

    public static long countCommentsOnDay(Date day, boolean defects, Project project) {
        // The day is bounded by the start and end of day in the configured application time zone,
        // not the JVM default.
        TimeZone tz = AppConfig.getsConfig().getTimezone();
        return countComments(DateHelper.getStartOfDay(day, tz), DateHelper.getEndOfDay(day, tz), defects, project);


    }

    public static long countComments(Date from, Date to, boolean defects, Project project) {
        // Counts published, non-deleted comments on the project's reviews created in the half-open
        // range from inclusive to exclusive.
        String where = null;
        where = HqlUtil.whereBuilder(where, "review.project = :project", "and");

        where = HqlUtil.whereBuilder(where, "comment.createDate >= :from", "and");
        where = HqlUtil.whereBuilder(where, "comment.createDate < :to", "and");
        where = HqlUtil.whereBuilder(where, "comment.draft = false", "and");
        where = HqlUtil.whereBuilder(where, "comment.deleted = false", "and");
        if (defects) {
            where = HqlUtil.whereBuilder(where, "(comment.defectRaised = true", "and");
            where = HqlUtil.whereBuilder(where, "comment.defectApproved = true)", "or");
        } else {
            where = HqlUtil.whereBuilder(where, "(comment.defectRaised = false", "and");
            where = HqlUtil.whereBuilder(where, "comment.defectApproved = false)", "and");
        }

        String qstr = "select count(distinct comment.id) " +
                "from Comment comment join comment.review review " + where;
        Query q = CommentManager.session().createQuery(qstr);

        q.setTimestamp("to", to);
        q.setTimestamp("from", from);
        q.setEntity("project", project);

        // The Long count is unboxed to the long return type.
        return (Long) q.uniqueResult();
    }

    public static void publishComment(Comment comment) {
        // The draft flag is cleared before notifying, so listeners see the comment as published.
        comment.setDraft(false);
        // Replies notify with their parent comment; top-level comments use noteCommented. Both
        // paths then log and fire an update event rather than a created event.
        if (comment.getReplyToComment() != null) {
            NotificationManager.getInstance().noteReplied(comment.getReview(), comment.getReplyToComment(), comment);
        } else {
            NotificationManager.getInstance().noteCommented(comment.getReview(), comment);
        }
        LogManager.log(comment.getReview().getPermaId() + ": " + comment.getUser().getUserName() + " posted comment " + comment.getId());
        EventManagerLocator.get().publishEvent(new CommentUpdatedEventImpl(comment.getReview(), comment));
    }

    public static void publishDraftComments(Review review, CrucibleUser user) {
        // Publishes each of the user's drafts in the review, one notification and event per
        // comment. Deleted drafts are included, since that filter is left null.
        final List<Comment> comments = getUserReviewDraftComments(review, user);
        for (Iterator<Comment> iterator = comments.iterator(); iterator.hasNext();) {
            Comment comment = iterator.next();
            publishComment(comment);
        }
    }


    /**
     * Groups one comment with up to two revision comments: the one on its file revision's own
     * revision, and one on a different "from" revision.
     */
    public static class CommentPair {
        private Comment comment;
        private RevisionComment revisionComment;
        private RevisionComment fromRevisionComment;

        public CommentPair(com.evbevex.crucible.model.Comment comment) {
            this.comment = comment;
        }

        public RevisionComment getRevisionComment() {
            return revisionComment;
        }

        public void setRevisionComment(RevisionComment revisionComment) {
            this.revisionComment = revisionComment;
        }

        public RevisionComment getFromRevisionComment() {
            return fromRevisionComment;
        }

        public void setFromRevisionComment(RevisionComment fromRevisionComment) {
            this.fromRevisionComment = fromRevisionComment;
        }

        public com.evbevex.crucible.model.Comment getComment() {
            return comment;
        }
    }

    public static Collection<CommentPair> createCommentPairs(Collection<RevisionComment> revisionComments) {
        // Grouping relies on Comment's equals and hashCode. If two revision comments fall on the
        // same side, the later one overwrites the earlier. The order of the returned values is not
        // defined by HashMap.
        Map<Comment, CommentPair> m = new HashMap<Comment, CommentPair>();
        for (Iterator<RevisionComment> iterator = revisionComments.iterator(); iterator.hasNext();) {
            RevisionComment rc = iterator.next();
            Comment c = rc.getComment();
            CommentPair rcs = m.get(c);
            if (rcs == null) {
                rcs = new CommentPair(c);
                m.put(c, rcs);
            }
            // A revision comment whose revision equals the frx's file revision is the "to" side;
            // any other is the "from" side.
            if (rc.getRevision().equals(rc.getFrx().getFileRevision())) {
                rcs.setRevisionComment(rc);
            } else {
                rcs.setFromRevisionComment(rc);
            }
        }
        return m.values();
    }

    public static class CommentPairComparator implements Comparator<CommentPair> {
        /**
         * Null pairs sort after all others. Otherwise pairs are ordered by the larger parsed line
         * number of their two sides.
         */
        public int compare(CommentPair c1, CommentPair c2) {
            if (c1 == null) {
                if (c2 == null) return 0;
                return 1;
            }
            if (c2 == null) return -1;
            return getHighestLineNumber(c1).compareTo(getHighestLineNumber(c2));
        }

        /**
         * Returns -1 when neither side has a line range, so such pairs sort before any pair with a
         * line. For example, from parsing to 12 and to parsing to 40 gives 40.
         */
        private Integer getHighestLineNumber(CommentPair c1) {
            final String fromStr = c1.getFromRevisionComment() == null ? null : c1.getFromRevisionComment().getLineRange();
            final String toStr = c1.getRevisionComment() == null ? null : c1.getRevisionComment().getLineRange();
            if (fromStr == null) {
                if (toStr == null)
                    return -1;
                else
                    return StringUtil.parseLineNumber(toStr);
            } else {
                if (toStr == null) {
                    return StringUtil.parseLineNumber(fromStr);
                } else {
                    final Integer from = StringUtil.parseLineNumber(fromStr);
                    final Integer to = StringUtil.parseLineNumber(toStr);
                    return from.compareTo(to) < 0 ? to : from;
                }
            }

        }
    }

    public static List<DefectReportDO> getDefectReports(Project project, Period period, String metric) {
        // Builds search data for the project and period with the defects flag set, then delegates.
        CommentSearchData sd = new CommentSearchData();
        sd.setProjectId(project.getId());
        sd.setPeriod(period);
        sd.setDefects(true);

        return getDefectReports(sd, metric);
    }

    /**
     * Returns an empty list when there are no metrics. Otherwise it counts all matches, then
     * counts each metric whose name equals metric and subtracts it from the total. For example, a
     * total of 10 with counts 4 and 3 leaves "Unclassified" at 3.
     */
    public static List<DefectReportDO> getDefectReports(CommentSearchData sd, String metric) {
        List<DefectReportDO> defectReps = new ArrayList<DefectReportDO>();
        Collection<CommentSearchData.MetricDO> mdos = sd.getMetrics();
        if (mdos != null) {
            long otherDefects = HqlUtil.getCountFromSet(searchComments(sd, "count(distinct comment.id)"));
            for (CommentSearchData.MetricDO mdo:mdos) {
                if (mdo.getMetricName().equals(metric)) {
                    // The selection is toggled on sd itself and cleared after counting, so each
                    // count sees only that one metric selected.
                    sd.setMetric(mdo.getId(), true);
                    DefectReportDO dr = getDefectReport(sd, mdo);
                    defectReps.add(dr);
                    sd.setMetric(mdo.getId(), false);
                    otherDefects -= dr.getCount();
                }
            }
            defectReps.add(new DefectReportDO(metric, "Unclassified", Long.valueOf(otherDefects)));
        }
        return defectReps;
    }

    public static DefectReportDO getDefectReport(CommentSearchData sd, CommentSearchData.MetricDO mdo) {

        // Runs the criteria search with a count selector; HqlUtil turns the result list into a
        // number.
        long l = HqlUtil.getCountFromSet(searchComments(sd, "count(distinct comment.id)"));
        return new DefectReportDO(mdo.getMetricName(), mdo.getFieldName(), l);
    }

}
