/*
 * Serves as the base for review pages, holding the review being shown and the data that views read
 * about it. The review is set directly from a numeric id or loaded lazily from the perma-id key,
 * and nearly every other method reaches it through getReview(). Derived data is computed on first
 * call and then kept on the instance without being refreshed, so later calls see the values from
 * that first read. This cached data covers the metrics configuration, patches, uploaded revisions,
 * draft comment counts and the per-file FRXDO views.
 */
package com.evbevex.crucible.actions;

import com.atlassian.event.EventManager;
import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.CustomFieldList;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.PermaIdKey;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.Filter;
import com.evbevex.crucible.util.FilterWrap;
import com.evbevex.crucible.view.CommentDO;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.crucible.view.ParticipantStats;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

public class ReviewBaseAction extends BaseAction {
    private Review review;
    /**
     * Consulted only while no review is held: getReview() loads by this key once its key is
     * non-null.
     */
    private PermaIdKey permaKey = new PermaIdKey();

    private MetricsConfig metricsConfig;

    private List<Patch> reviewPatches;

    private List<CrucibleRevision> uploadedCruRevs;

    /**
     * Per-instance cache of built file views, filled by makeFRXDO so each file revision is
     * rendered at most once per action.
     */
    private Map<FileRevisionExtraInfo, FRXDO> frxDOs = new HashMap<FileRevisionExtraInfo, FRXDO>();

    @Resource(name = "contentManager")
    private ContentManager contentManager;

    protected EventManager eventManager;

    /**
     * A review already set by setReviewid wins over the perma key; with neither available this
     * returns null.
     */
    public Review getReview() {
        if (review == null && permaKey.getKey() != null) {
            setReview(ReviewManager.getReviewByPermaId(permaKey));
        }
        return review;
    }

    @Override
    public Project getProject() {
        return getReview() != null ? getReview().getProject() : null;
    }

    /**
     * @return the review's default source, else its project's default repository, or "" without a review
     */
    public String getRepoName() {
        if (getReview() != null) {
            return (getReview().getDefaultSource() != null) ? getReview().getDefaultSource() : getReview().getProject().getDefaultRepositoryName();
        } else {
            return "";
        }
    }

    protected ContentManager getContentManager() {
        return contentManager;
    }

    /**
     * Loads eagerly and replaces any review held, so the perma key is then ignored by getReview().
     */
    public void setReviewid(Integer id) {
        setReview(ReviewManager.getReviewById(id));
    }

    public Integer getReviewid() {
        if (review != null) {
            return review.getId();
        }
        return null;
    }

    public PermaIdKey getPermaKey() {
        return permaKey;
    }

    private void setReview(Review review) {
        this.review = review;
    }

    public String getPermaId() {
        if (review != null) {
            return review.getPermaId();
        }
        return null;
    }

    public void setEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * Wraps each raw Comment from an iterator into a CommentDO built for the user given at
     * construction.
     */
    private class CommentDOFilter implements Filter {
        private CrucibleUser currentUser;

        public CommentDOFilter(CrucibleUser currentUser) {
            this.currentUser = currentUser;
        }

        public Object filter(Object source) {
            return new CommentDO((Comment) source, currentUser);
        }
    }

    /**
     * Routes through makeFRXDO so results share its cache; a failure is logged and yields a null
     * element instead of ending the iteration.
     */
    private class FRXFilter implements Filter {
        public Object filter(Object source) {
            try {
                return makeFRXDO((FileRevisionExtraInfo) source);
            } catch (Exception e) {
                Logs.APP_LOG.error("Problem creating FRXDO from frx", e);
                return null;
            }
        }
    }

    public Iterator getFRXs() throws Exception {
        try {
            // Copying into a HashSet drops entries equal under equals/hashCode, and iteration then
            // follows hash order rather than the review's order.
            Set<FileRevisionExtraInfo> frxs = new HashSet<FileRevisionExtraInfo>(getReview().getFrxs());
            FilterWrap fl = new FilterWrap(frxs.iterator());
            fl.registerFilter(new FRXFilter());
            return fl;
        } catch (Exception e) {
            // Logged with the review's perma id, then rethrown unchanged to the caller.
            Logs.APP_LOG.error("Unexpected error getting FRXs from Review " + getReview().getPermaId(), e);
            throw e;
        }
    }

    public ReviewParticipant getParticipant() {
        return ParticipantManager.getByUser(getReview(), getCurrentUser());

    }

    /**
     * Only a non-null config is cached, so a review without a metrics version repeats the check on
     * every call.
     */
    public MetricsConfig getMetricsConfig() {
        if (metricsConfig == null) {
            Integer metricsVersion = getReview().getMetricsVersion();
            if (metricsVersion != null) {
                metricsConfig = MetricsManager.INSTANCE.getConfig(metricsVersion);
            }
        }
        return metricsConfig;
    }

    /**
     * Clears the list first, then adds one field per definition whose request parameter of the
     * same name is non-empty; definitions with blank or absent parameters leave no field.
     */
    protected void addFields(CustomFieldList dest, Map<String, FieldDefinition> fields){
        dest.clearFields();
        for (FieldDefinition fd : fields.values()) {
            String val = getParameter(fd.getName());
            if (!StringUtil.nullOrEmpty(val)) {
                dest.addField(fd.makeCustomField(val));
            }
        }
    }

    public Collection<FieldDefinition> getCommentFields() {
        MetricsConfig mc = getMetricsConfig();
        // Falls back to an empty set when the review has no metrics config or the config is
        // invalid.
        return mc != null && mc.isValid() ? mc.getCommentFields().values() : new HashSet<FieldDefinition>();
    }

    public Collection<FieldDefinition> getReviewFields() {
        MetricsConfig mc = getMetricsConfig();
        return mc != null && mc.isValid() ? mc.getReviewFields().values() : new HashSet<FieldDefinition>();
    }

    public List getStates() {
        return Collections.unmodifiableList(StateManager.INSTANCE.getStates());
    }

    public boolean isWritable() throws DbException {
        return getReview().checkWriteAccess(getCurrentUser());
    }

    public boolean isReviewer() throws DbException {
        return getReview().isReviewer(getCurrentUser());
    }

    public boolean isActiveReviewer() throws DbException {
        return getReview().checkActiveReviewer(getCurrentUser());
    }

    public boolean isCompletedReviewer() throws DbException {
        return getReview().checkCompletedReviewer(getCurrentUser());
    }

    public boolean isAuthor() throws DbException {
        return getReview().isAuthor(getCurrentUser());
    }

    public boolean isModerator() throws DbException {
        return getReview().isModerator(getCurrentUser());
    }

    public boolean isFileModifiable() {
        return ReviewUtil.canDoReviewAction("action:modifyReviewFiles", getReview());
    }

    public boolean canSummarize() {
        // Requires both the summarize state type and permission for the summarize action on this
        // review.
        return getReview().getState().getStateType() == StateManager.States.SUMMARIZE_STATE && ReviewUtil.canDoReviewAction("action:summarizeReview", getReview());
    }

    public boolean isCreator() throws DbException {
        return getReview().isCreator(getCurrentUser());
    }

    public boolean isReviewsComplete() {
        // Also true for a review that has no active reviewers at all.
        return getReview().getCountActiveReviewers() == 0;
    }

    public boolean isClosed() {
        return getReview().getState().isClosedState();
    }

    /**
     * Drops deleted comments and keeps drafts only when the current user wrote them; another
     * user's draft is hidden while any published comment shows.
     */
    public List<Comment> getViewableComments() {
        ArrayList<Comment> vc = new ArrayList<Comment>();
        for (Comment comment : getReview().getComments()) {
            if (!comment.isDeleted() && (!comment.isDraft() || comment.getUser().equals(getCurrentUser()))) {
                vc.add(comment);
            }
        }
        return vc;
    }

    /**
     * Same visibility rule as getViewableComments, judged by the user of each revision comment's
     * parent comment.
     */
    private List<RevisionComment> filterViewableRevisionComments(List<RevisionComment> comments){
        ArrayList<RevisionComment> rcs = new ArrayList<RevisionComment>();
        for (RevisionComment rc : comments) {
            if (!rc.isDeleted() && (!rc.isDraft() || rc.getComment().getUser().equals(getCurrentUser()))) {
                rcs.add(rc);
            }
        }
        return rcs;
    }

    public List<RevisionComment> getRevisionComments() {
        return filterViewableRevisionComments(CommentManager.getRevisionComments(getReview()));
    }

    /**
     * Returned as the manager gives them, without the deleted or draft filtering used by
     * getRevisionComments.
     */
    public Collection<Comment> getRevisionCommentComments() {
        return CommentManager.getRevisionCommentComments(getReview());
    }

    public Iterator getDraftCommentDOs() {
        FilterWrap fl = new FilterWrap(getDraftComments().iterator());
        fl.registerFilter(new CommentDOFilter(getCurrentUser()));
        return fl;
    }

    public Collection<Comment> getDraftComments() {
        return CommentManager.getUserReviewDraftComments(getReview(), getCurrentUser());
    }

    /**
     * -1 marks the count as not yet fetched; after the first call the stored value is reused.
     */
    private int myDraftComments = -1;

    public int getMyDraftCommentCount() {
        if (myDraftComments == -1) {
            myDraftComments = CommentManager.countDraftComments(getReview(), getCurrentUser());
        }
        return myDraftComments;
    }

    private int otherDraftComments = -1;

    public int getOtherDraftCommentCount() {
        if (otherDraftComments == -1) {
            // Subtracts the current user's own count from the count made with a null user, e.g. 7
            // and 2 give 5.
            otherDraftComments = CommentManager.countDraftComments(getReview(), null) - getMyDraftCommentCount();
        }
        return otherDraftComments;
    }

    public class ParticipantInfo {
        public String name;
    }

    public HashMap getParticipantStats() {
        return new ParticipantStats(getReview()).getParticipantStats();
    }

    public boolean isSideBySide() {
        return getUserPreferences().isSideBySide();
    }

    public boolean isSoftWrap() {
        return getUserPreferences().isSoftWrap();
    }

    /**
     * The view is built with the side-by-side and soft-wrap preferences in force at first build;
     * later calls for the same frx return that cached object.
     */
    public FRXDO makeFRXDO(FileRevisionExtraInfo frx) throws Exception {
        FRXDO frxDO = frxDOs.get(frx);
        if (frxDO == null) {
            String keywordOpts = null;  // TODO : add keyword handling here
            frxDO = getContentManager().makeFRXDO(frx, getPrincipal(), keywordOpts, isSideBySide(), isSoftWrap());
            frxDOs.put(frx, frxDO);

        }
        return frxDO;
    }

    public List<Patch> getPatches() {
        if (reviewPatches == null) {
            reviewPatches = PatchManager.findReviewPatches(getReview());
        }
        return reviewPatches;
    }

    /**
     * An empty allowed list means no restriction and returns every active user; otherwise the
     * allowed list is cut to active users, e.g. allowed {a,b,c} with active {b,c,d} gives [b,c].
     */
    public List getAllowedActiveReviewers() throws DbException {
        List<CrucibleUser> allowed = new LinkedList<CrucibleUser>(getReview().getProject().getAllowedReviewers());
        if (allowed.isEmpty()) {
            return getActiveUsers();
        }
        allowed.retainAll(getActiveUsers());
        return allowed;
    }

    public List<CrucibleRevision> getUploadFiles() {
        if (uploadedCruRevs == null) {
            // Uploaded files are stored under a key made from the review id, e.g. review 42 gives
            // "UPLOAD:42".
            uploadedCruRevs = FileRevisionManager.getRevisions("UPLOAD:" + getReview().getId());
        }
        return uploadedCruRevs;
    }
}
