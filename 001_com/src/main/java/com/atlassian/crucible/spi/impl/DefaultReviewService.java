/*
 * Implements the review service by loading model objects through static managers, checking the
 * effective principal's rights and converting the results into transport data types. Every public
 * operation except getVersionInfo wraps its work in a Tx callback passed to txTemplate.execute, so
 * lookup, permission checks, changes and conversion happen in one transaction. Lookup helpers turn
 * missing or invisible objects into NotFoundException and forbidden ones into
 * NotPermittedException. The conversion helpers then drop deleted comments and other users'
 * drafts. Create operations build the review first and then attach patch, changeset or uploaded
 * content to it inside the same callback.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.event.CommentUpdatedEventImpl;
import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.TxCallback;
import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.Actions;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.Comments;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.DetailedReviewData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewItems;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.Reviewers;
import com.atlassian.crucible.spi.data.Transitions;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;
import com.atlassian.crucible.spi.services.FileData;
import com.atlassian.crucible.spi.services.NotFoundException;
import com.atlassian.crucible.spi.services.NotPermittedException;
import com.atlassian.crucible.spi.services.ReviewService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.CrucibleVersionInfo;
import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsConfig;
import com.evbevex.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.StateTransition;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.EventManagerLocator;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.RevisionCommentManager;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.crucible.view.ReviewFilters;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionStatus;

/**
 * The review service behind the REST resources and plugins: each call runs in its own transaction
 * as the effective user of the TxTemplate.
 */
@Component("reviewService")
@AvailableToPlugins
public class DefaultReviewService implements ReviewService {
    /**
     * Action keys passed to the permission checks. VIEW gates review, item and comment lookups,
     * and CLOSE is the transition that closeReviewWithSummary runs.
     */
    private static final String VIEW = "action:viewReview";
    private static final String CLOSE = "action:closeReview";

    /**
     * Injected collaborators. Reviews, comments, users and items are reached through static
     * manager calls instead.
     */
    private final TxTemplate txTemplate;
    private final ProjectManager projectManager;
    private final SourceFactory sourceFactory;
    private final ContentManager contentManager;

    @Autowired
    public DefaultReviewService(TxTemplate txTemplate, ProjectManager projectManager, SourceFactory sourceFactory, ContentManager contentManager) {
        this.txTemplate = txTemplate;
        this.projectManager = projectManager;
        this.sourceFactory = sourceFactory;
        this.contentManager = contentManager;
    }

    /**
     * Lets each anonymous callback implement only run(). The TransactionStatus is not used, so
     * callbacks never mark a rollback through it.
     */
    private abstract class Tx<T> implements TxCallback<T> {
        public T doInTransaction(TransactionStatus status) throws Exception {
            return run();
        }

        abstract T run() throws Exception;
    }

    /**
     * Requires a logged-in effective user and throws NotPermittedException when there is none. It
     * is used wherever the user becomes a creator, author, uploader or commenter, or must match a
     * comment owner or reviewer.
     */
    private CrucibleUser currentUser() {
        CrucibleUser user = txTemplate.getEffectiveCrucibleUser();
        if (user == null) {
            throw new NotPermittedException("You must be logged in to do this.");
        }
        return user;
    }

    /**
     * Applies two checks in order. A failed load or a missing view right both become
     * NotFoundException, so a hidden review is indistinguishable from a missing one. Only after
     * that, and only when action is non-null, a missing right for that action becomes
     * NotPermittedException.
     */
    private Review findReview(PermId<ReviewData> id, String action) {
        Review review;
        try {
            // Any exception from the lookup is treated the same as no review found.
            review = ReviewManager.getReviewByPermaId(id.getId());
        } catch (Exception e) {
            review = null;
        }
        if (review == null || !ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), VIEW, review)) {
            throw new NotFoundException("Review " + id.getId() + " not found");
        }
        if (action != null && !ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), action, review)) {
            throw new NotPermittedException("You are not allowed to do " + action + " on review " + id.getId());
        }
        return review;
    }

    /**
     * Searches the review's items linearly by perm id string. It throws NotFoundException instead
     * of returning null, so callers can use the result directly.
     */
    private FileRevisionExtraInfo findItem(Review review, PermId<ReviewItemData> itemId) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            if (frx.getPermaId().equals(itemId.getId())) {
                return frx;
            }
        }
        throw new NotFoundException("Review item " + itemId.getId() + " not found");
    }

    /**
     * Derives the numeric database key from the perm id by stripping every non-digit. For example,
     * an id such as 'c42' gives the key 42. A null or digit-free id skips the lookup and ends in
     * NotFoundException. Digits beyond int range make Integer.valueOf throw NumberFormatException
     * instead.
     */
    private Comment findComment(PermId<CommentData> id) {
        Comment comment = null;
        String digits = id.getId() == null ? "" : id.getId().replaceAll("\\D", "");
        if (digits.length() > 0) {
            comment = CommentManager.getById(Integer.valueOf(digits));
        }
        // The full id must equal the loaded comment's own perm id, so a different string that
        // happens to contain the same digits is rejected. Deleted comments, comments on reviews
        // the user cannot view, and other users' drafts are all reported as not found.
        if (comment == null || comment.isDeleted() || !id.getId().equals(comment.getPermaId())
                || !ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), VIEW, comment.getReview())
                || (comment.isDraft() && !comment.getUser().equals(txTemplate.getEffectiveCrucibleUser()))) {
            throw new NotFoundException("Comment " + id.getId() + " not found");
        }
        return comment;
    }

    /**
     * A null name skips the lookup and fails with the same NotFoundException as an unknown name.
     */
    private CrucibleUser findUser(String userName) {
        CrucibleUser user = userName == null ? null : CrucibleUserManager.getUserByName(userName);
        if (user == null) {
            throw new NotFoundException("No user named '" + userName + "'");
        }
        return user;
    }

    /**
     * Summary data comes from Utils.buildReviewData. The detailed form also gathers all reviewers,
     * every item, visible general comments with their visible replies, and visible revision
     * comments for all items. It adds the transitions and actions the principal may perform.
     */
    private ReviewData toData(Review review, boolean detailed) {
        ReviewData data = Utils.buildReviewData(review);
        if (!detailed) {
            return data;
        }
        List<GeneralCommentData> general = new ArrayList<GeneralCommentData>();
        for (Comment c : review.getComments()) {
            if (isVisible(c)) {
                general.add(toData(c));
            }
        }
        return new DetailedReviewData(data, new Reviewers(reviewers(review, null)), new ReviewItems(items(review)),
                new Comments(general), new Comments(revisionComments(review, null), true),
                new Transitions(transitions(review)), new Actions(actions(review)));
    }

    /**
     * A comment is shown unless it is deleted, and a draft is shown only to its author. With
     * nobody logged in, the effective user is null, so every draft is hidden.
     */
    private boolean isVisible(Comment c) {
        return !c.isDeleted() && (!c.isDraft() || c.getUser().equals(txTemplate.getEffectiveCrucibleUser()));
    }

    /**
     * Converts recursively: each visible reply is converted the same way, so a hidden reply drops
     * its whole subtree.
     */
    private GeneralCommentData toData(Comment c) {
        GeneralCommentData data = new GeneralCommentData(new PermId<CommentData>(c.getPermaId()), c.getMessage(),
                Utils.crucibleUserToUserData(c.getUser()), c.getCreateDate(), c.isDraft());
        for (Comment reply : c.getComments()) {
            if (isVisible(reply)) {
                data.getReplies().add(toData(reply));
            }
        }
        return data;
    }

    /**
     * Builds line comment data from revision comments paired by CommentManager. Each pair holds
     * the comment plus its anchors on the newer (to) and older (from) revisions, and the item is
     * taken from the to anchor when one exists. When only is non-null, comments on other items are
     * skipped. A side without an anchor yields a null line range in the result.
     */
    private List<VersionedLineCommentData> revisionComments(Review review, FileRevisionExtraInfo only) {
        List<VersionedLineCommentData> result = new ArrayList<VersionedLineCommentData>();
        for (CommentManager.CommentPair pair : CommentManager.createCommentPairs(CommentManager.getRevisionComments(review))) {
            Comment c = pair.getComment();
            RevisionComment to = pair.getRevisionComment();
            RevisionComment from = pair.getFromRevisionComment();
            FileRevisionExtraInfo frx = to != null ? to.getFrx() : from.getFrx();
            if (!isVisible(c) || (only != null && !only.equals(frx))) {
                continue;
            }
            VersionedLineCommentData data = new VersionedLineCommentData(new PermId<CommentData>(c.getPermaId()), c.getMessage(),
                    Utils.crucibleUserToUserData(c.getUser()), c.getCreateDate(), c.isDraft(),
                    new PermId<ReviewItemData>(frx.getPermaId()), from == null ? null : from.getLineRange(),
                    to == null ? null : to.getLineRange());
            for (Comment reply : c.getComments()) {
                if (isVisible(reply)) {
                    data.getReplies().add(toData(reply));
                }
            }
            result.add(data);
        }
        return result;
    }

    /**
     * completed acts as a three-way filter: null returns every reviewer, TRUE only those in the
     * completed set, and FALSE only the rest. Each entry records its own completion flag in either
     * case.
     */
    private List<ReviewerData> reviewers(Review review, Boolean completed) {
        List<ReviewerData> result = new ArrayList<ReviewerData>();
        Set<CrucibleUser> done = review.getCompletedReviewers();
        for (CrucibleUser user : review.getReviewers()) {
            boolean isDone = done.contains(user);
            // completed is non-null in the second test, so comparing it with isDone unboxes it
            // safely.
            if (completed == null || completed == isDone) {
                result.add(new ReviewerData(user.getUserName(), user.getDisplayName(), isDone));
            }
        }
        return result;
    }

    /**
     * Maps an item to its repository name, the older path and revision, and the newer path and
     * revision. Both older values are null when the item has no from revision.
     */
    private FisheyeReviewItemData toData(FileRevisionExtraInfo frx) {
        CrucibleRevision to = frx.getFileRevision();
        CrucibleRevision from = frx.getFromRevision();
        return new FisheyeReviewItemData(new PermId<ReviewItemData>(frx.getPermaId()), to.getSourceName(),
                from == null ? null : from.getPath(), from == null ? null : from.getRevision(), to.getPath(), to.getRevision());
    }

    private List<ReviewItemData> items(Review review) {
        List<ReviewItemData> result = new ArrayList<ReviewItemData>();
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            result.add(toData(frx));
        }
        return result;
    }

    /**
     * Lists the state transitions available to the principal from the review's current state, as
     * action name plus display wording.
     */
    private List<ActionData> transitions(Review review) {
        List<ActionData> result = new ArrayList<ActionData>();
        for (StateTransition st : ReviewUtil.getStateActions(txTemplate.getEffectivePrincipal(), review, null)) {
            result.add(new ActionData(st.getActionName(), st.getVerbage()));
        }
        return result;
    }

    /**
     * Tests every Action constant against the principal and keeps the allowed ones, using the
     * constant's name as the label.
     */
    private List<ActionData> actions(Review review) {
        List<ActionData> result = new ArrayList<ActionData>();
        for (Action a : Action.values()) {
            if (ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), a.getActionString(), review)) {
                result.add(new ActionData(a.getActionString(), a.name()));
            }
        }
        return result;
    }

    /**
     * Drops reviews the principal cannot view. List queries therefore omit a hidden review instead
     * of failing on it.
     */
    private List<ReviewData> toData(Collection<Review> reviews, boolean detailed) {
        List<ReviewData> result = new ArrayList<ReviewData>();
        for (Review r : reviews) {
            if (ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), VIEW, r)) {
                result.add(toData(r, detailed));
            }
        }
        return result;
    }

    /**
     * Reads the release number and build date of the running build. It needs neither a transaction
     * nor a logged-in user.
     */
    public VersionInfo getVersionInfo() {
        CrucibleVersionInfo info = new CrucibleVersionInfo();
        return new VersionInfo(info.getReleaseNum(), info.getBuildDate());
    }

    public List<ReviewData> getAllReviews(final boolean detailed) {
        return txTemplate.execute(new Tx<List<ReviewData>>() {
            List<ReviewData> run() {
                return toData(ReviewManager.getReviews(), detailed);
            }
        });
    }

    /**
     * Scans all reviews and keeps those whose model state maps to one of the requested states.
     * Repeating a state in the array changes nothing, and an empty array yields an empty list.
     */
    public List<ReviewData> getReviewsInStates(final ReviewData.State[] states, final boolean detailed) {
        return txTemplate.execute(new Tx<List<ReviewData>>() {
            List<ReviewData> run() {
                List<Review> reviews = new ArrayList<Review>();
                List<ReviewData.State> wanted = Arrays.asList(states);
                for (Review r : ReviewManager.getReviews()) {
                    if (wanted.contains(Utils.modelStateToDataState(r.getState()))) {
                        reviews.add(r);
                    }
                }
                return toData(reviews, detailed);
            }
        });
    }

    /**
     * Resolves the filter key for the effective user, and an unknown key gives NotFoundException.
     * All matching definitions are then run through query with no title restriction.
     */
    public List<ReviewData> getFilteredReviews(final String filter, final boolean detailed) {
        return txTemplate.execute(new Tx<List<ReviewData>>() {
            List<ReviewData> run() {
                List<ReviewFilters.FilterDef> defs = new ReviewFilters(txTemplate.getEffectiveCrucibleUser()).getFilterDefsByKey(filter);
                if (defs.isEmpty()) {
                    throw new NotFoundException("No filter named '" + filter + "'");
                }
                return toData(query(defs, null), detailed);
            }
        });
    }

    /**
     * Unions the reviews visible under each definition, optionally narrowed by title. The
     * LinkedHashSet keeps a review matched by several definitions only once, in first-seen order.
     */
    private Collection<Review> query(List<ReviewFilters.FilterDef> defs, String title) {
        Set<Review> reviews = new LinkedHashSet<Review>();
        for (ReviewFilters.FilterDef fd : defs) {
            reviews.addAll(ReviewManager.getVisibleReviews(txTemplate.getEffectivePrincipal(), fd, title, null));
        }
        return reviews;
    }

    /**
     * Builds a single ad-hoc filter definition from the request. The states string is split on
     * commas without trimming: 'a,b' gives 'a' and 'b', while 'a, b' keeps ' b' with its space. A
     * null or empty string means no state restriction. Each given user name must exist or the call
     * fails with NotFoundException. The project key is not checked here; it is looked up and
     * passed on as found.
     */
    public List<ReviewData> getCustomFilterReviews(final CustomFilterData filter, final boolean detailed) {
        return txTemplate.execute(new Tx<List<ReviewData>>() {
            List<ReviewData> run() {
                ReviewFilters filters = new ReviewFilters(txTemplate.getEffectiveCrucibleUser());
                ReviewFilters.FilterDef fd = filters.makeFilter();
                fd.state = filter.getStates() == null || filter.getStates().length() == 0 ? null : filter.getStates().split(",");
                fd.author = filter.getAuthor() == null ? null : findUser(filter.getAuthor());
                fd.moderator = filter.getModerator() == null ? null : findUser(filter.getModerator());
                fd.creator = filter.getCreator() == null ? null : findUser(filter.getCreator());
                fd.reviewer = filter.getReviewer() == null ? null : findUser(filter.getReviewer());
                fd.complete = filter.getComplete();
                fd.allReviewersComplete = filter.getAllReviewersComplete();
                fd.orRoles = filter.isOrRoles();
                fd.project = filter.getProject() == null ? null : projectManager.getProjectByKey(filter.getProject());
                List<ReviewFilters.FilterDef> defs = new ArrayList<ReviewFilters.FilterDef>();
                defs.add(fd);
                return toData(query(defs, filter.getTitle()), detailed);
            }
        });
    }

    /**
     * Scans every item of every review and requires an exact match of both repository name and
     * path on the newer revision. The set records each review once, even when several of its items
     * match.
     */
    public List<ReviewData> getAllReviewsForItem(final String path, final String repository, final boolean detailed) {
        return txTemplate.execute(new Tx<List<ReviewData>>() {
            List<ReviewData> run() {
                Set<Review> reviews = new LinkedHashSet<Review>();
                for (Review r : ReviewManager.getReviews()) {
                    for (FileRevisionExtraInfo frx : r.getFrxs()) {
                        CrucibleRevision rev = frx.getFileRevision();
                        if (repository.equals(rev.getSourceName()) && rev.getPath().equals(path)) {
                            reviews.add(r);
                        }
                    }
                }
                return toData(reviews, detailed);
            }
        });
    }

    public ReviewData getReview(final PermId<ReviewData> id, final boolean detailed) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() {
                return toData(findReview(id, null), detailed);
            }
        });
    }

    /**
     * Deleting needs both the view right and the delete action on the review.
     */
    public void deleteReview(final PermId<ReviewData> id) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                ReviewManager.deleteReview(findReview(id, "action:deleteReview"));
                return null;
            }
        });
    }

    /**
     * Lists the generic review actions the principal may perform, not the state transitions.
     */
    public List<ActionData> getAllowedActionsForReview(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ActionData>>() {
            List<ActionData> run() {
                return actions(findReview(id, null));
            }
        });
    }

    public List<ActionData> getAllowedTransitionsForReview(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ActionData>>() {
            List<ActionData> run() {
                return transitions(findReview(id, null));
            }
        });
    }

    /**
     * Common first step of the three create calls. It needs a logged-in user, an existing project
     * and the right to create reviews in it. The review starts from the project's defaults, and a
     * missing description becomes an empty string. The author defaults to the caller. The
     * moderator is the requested user, otherwise whatever the defaults set, otherwise the caller.
     */
    private Review create(ReviewData data) throws Exception {
        CrucibleUser user = currentUser();
        Project project = projectManager.getProjectByKey(data.getProjectKey());
        if (project == null) {
            throw new NotFoundException("No project with key '" + data.getProjectKey() + "'");
        }
        if (!ReviewUtil.principalCanDoProjectAction(txTemplate.getEffectivePrincipal(), "action:createReview", project)) {
            throw new NotPermittedException("You are not allowed to create reviews in project " + project.getKey());
        }
        Review review = ReviewManager.createReviewWithDefaults(projectManager, project, data.getName());
        review.setDescription(data.getDescription() == null ? "" : data.getDescription());
        review.setCreator(user);
        review.setAuthor(data.getAuthor() == null ? user : findUser(data.getAuthor().getUserName()));
        if (data.getModerator() != null) {
            review.setModerator(findUser(data.getModerator().getUserName()));
        } else if (review.getModerator() == null) {
            review.setModerator(user);
        }
        review.setAllowReviewerToJoin(data.isAllowReviewersToJoin());
        return review;
    }

    public ReviewData createReview(final ReviewData reviewData) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                return toData(create(reviewData), false);
            }
        });
    }

    /**
     * create must run first because addPatch attaches the patch to the review it returns.
     */
    public ReviewData createReviewFromPatch(final ReviewData reviewData, final String patch) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = create(reviewData);
                addPatch(review, patch);
                return toData(review, false);
            }
        });
    }

    public ReviewData createReviewFromChangeSets(final ReviewData reviewData, final String repository, final List<ChangesetData> changesets) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = create(reviewData);
                addChangesets(review, repository, changesets);
                return toData(review, false);
            }
        });
    }

    /**
     * Stores the trimmed patch text as an upload owned by the current user. It turns the upload
     * into a patch linked to the review and then adds every revision that the patch describes as
     * review items.
     */
    private void addPatch(Review review, String patch) throws Exception {
        UploadItem ui = UploadManager.createUploadItem(currentUser(), "pasted.patch", patch.trim(), "text/plain", "pasted");
        Patch p = PatchManager.createPatch(ui);
        p.setReview(review);
        PatchReviewCreationHelper.addAllPatchRevsToReview(p, review);
    }

    /**
     * Resolves the repository for the principal and rejects a missing or unavailable one before
     * the review is touched. Each changeset is then added by its id through one shared helper.
     */
    private void addChangesets(Review review, String repository, List<ChangesetData> changesets) throws Exception {
        Source source = sourceFactory.getSource(repository, txTemplate.getEffectivePrincipal());
        if (source == null || !source.isAvailable()) {
            throw new NotFoundException("Repository " + repository + " is not available");
        }
        ReviewCreationHelper helper = new ReviewCreationHelper(source, review, contentManager);
        for (ChangesetData cs : changesets) {
            helper.addChangeSet(currentUser(), cs.getCsid(), null, null);
        }
    }

    public ReviewData addChangesetsToReview(final PermId<ReviewData> id, final String repository, final List<ChangesetData> changesets) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = findReview(id, "action:modifyReviewFiles");
                addChangesets(review, repository, changesets);
                return toData(review, false);
            }
        });
    }

    public ReviewData addPatchToReview(final PermId<ReviewData> id, final String patch) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = findReview(id, "action:modifyReviewFiles");
                addPatch(review, patch);
                return toData(review, false);
            }
        });
    }

    /**
     * Adds uploaded content as a review item whose source name is 'UPLOAD:' plus the review's
     * numeric id, for example 'UPLOAD:17'. When diffFile is given, it is uploaded first, because
     * its revision is needed to build the newer file's revision info. The newer upload becomes the
     * item and the older revision becomes its from revision.
     */
    public FisheyeReviewItemData addFileToReview(final PermId<ReviewData> id, final FileData file, final FileData diffFile) {
        return txTemplate.execute(new Tx<FisheyeReviewItemData>() {
            FisheyeReviewItemData run() throws Exception {
                Review review = findReview(id, "action:modifyReviewFiles");
                if (file == null) {
                    throw new IllegalArgumentException("No file given");
                }
                CrucibleUser user = currentUser();
                String sourceName = "UPLOAD:" + review.getId();
                CrucibleRevision fromRev = null;
                if (diffFile != null) {
                    UploadItem fromUi = UploadManager.createUploadItem(user, diffFile.getName(), diffFile.getInputStream(), diffFile.getContentType(), diffFile.getDescription(), diffFile.getCharSet());
                    FileRevisionInfo fromFri = UploadManager.getFromFRI(fromUi, user.getUserName(), diffFile.getName(), diffFile.getDescription(), diffFile.getContentType());
                    fromRev = contentManager.makeCrucibleRevision(sourceName, fromFri);
                    fromRev.setUploadItem(fromUi);
                }
                UploadItem toUi = UploadManager.createUploadItem(user, file.getName(), file.getInputStream(), file.getContentType(), file.getDescription(), file.getCharSet());
                FileRevisionInfo toFri = UploadManager.getToFRI(toUi, fromRev, user.getUserName(), file.getName(), file.getDescription(), file.getContentType());
                CrucibleRevision toRev = contentManager.makeCrucibleRevision(sourceName, toFri);
                toRev.setUploadItem(toUi);
                // The from revision is set after the item is created; it stays null when no diff
                // file was given.
                FileRevisionExtraInfo frx = review.addFileRevision(toRev);
                frx.setFromRevision(fromRev);
                return toData(frx);
            }
        });
    }

    public List<ReviewerData> getAllReviewers(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ReviewerData>>() {
            List<ReviewerData> run() {
                return reviewers(findReview(id, null), null);
            }
        });
    }

    public List<ReviewerData> getCompletedReviewers(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ReviewerData>>() {
            List<ReviewerData> run() {
                return reviewers(findReview(id, null), Boolean.TRUE);
            }
        });
    }

    public List<ReviewerData> getUncompletedReviewers(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ReviewerData>>() {
            List<ReviewerData> run() {
                return reviewers(findReview(id, null), Boolean.FALSE);
            }
        });
    }

    /**
     * Besides the view right, changing reviewers needs the current user's write access. Each name
     * is trimmed and must exist. The first unknown name throws after the earlier names have
     * already been added within this transaction.
     */
    public void addReviewers(final PermId<ReviewData> id, final String[] userNames) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Review review = findReview(id, null);
                if (!review.checkWriteAccess(currentUser())) {
                    throw new NotPermittedException("You may not change the reviewers of " + id.getId());
                }
                for (String name : userNames) {
                    review.addReviewer(findUser(name.trim()));
                }
                return null;
            }
        });
    }

    /**
     * An existing user who is not a reviewer gives NotFoundException before any change is made.
     */
    public void removeReviewer(final PermId<ReviewData> id, final String userName) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Review review = findReview(id, null);
                if (!review.checkWriteAccess(currentUser())) {
                    throw new NotPermittedException("You may not change the reviewers of " + id.getId());
                }
                CrucibleUser user = findUser(userName);
                if (!review.isReviewer(user)) {
                    throw new NotFoundException(userName + " is not a reviewer of " + id.getId());
                }
                review.removeReviewer(user);
                return null;
            }
        });
    }

    public List<ReviewItemData> getReviewItemsForReview(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<ReviewItemData>>() {
            List<ReviewItemData> run() {
                return items(findReview(id, null));
            }
        });
    }

    /**
     * The newer revision is required and must exist in the available repository. The older side is
     * set only when both its path and its revision are given; otherwise the item has no from
     * revision.
     */
    public ReviewItemData addFisheyeDiff(final PermId<ReviewData> id, final String repositoryName, final String fromPath,
                                         final String fromRevision, final String toPath, final String toRevision) {
        return txTemplate.execute(new Tx<ReviewItemData>() {
            ReviewItemData run() throws Exception {
                Review review = findReview(id, "action:modifyReviewFiles");
                Source source = sourceFactory.getSource(repositoryName, txTemplate.getEffectivePrincipal());
                if (source == null || !source.isAvailable()) {
                    throw new NotFoundException("Repository " + repositoryName + " is not available");
                }
                CrucibleRevision to = contentManager.getCrucibleRevision(source, toPath, toRevision);
                if (to == null) {
                    throw new NotFoundException(toPath + " " + toRevision + " not found in " + repositoryName);
                }
                FileRevisionExtraInfo frx = review.addFileRevision(to);
                if (fromPath != null && fromRevision != null) {
                    frx.setFromRevision(contentManager.getCrucibleRevision(source, new RevInfoKey(new Path(fromPath), fromRevision)));
                }
                return toData(frx);
            }
        });
    }

    /**
     * Removal goes through the creation helper, built for the item's own repository, and passes
     * the item's newer revision.
     */
    public void removeReviewItem(final PermId<ReviewData> id, final PermId<ReviewItemData> itemId) {
        txTemplate.execute(new Tx<Object>() {
            Object run() throws Exception {
                Review review = findReview(id, "action:modifyReviewFiles");
                FileRevisionExtraInfo frx = findItem(review, itemId);
                Source source = sourceFactory.getSource(frx.getFileRevision().getSourceName(), txTemplate.getEffectivePrincipal());
                new ReviewCreationHelper(source, review, contentManager).removeRevisions(currentUser(), new CrucibleRevision[]{frx.getFileRevision()});
                return null;
            }
        });
    }

    public FisheyeReviewItemData getReviewItem(final PermId<ReviewData> id, final PermId<ReviewItemData> itemId) {
        return txTemplate.execute(new Tx<FisheyeReviewItemData>() {
            FisheyeReviewItemData run() {
                return toData(findItem(findReview(id, null), itemId));
            }
        });
    }

    /**
     * Lists only the top-level general comments that are visible, each with its visible replies.
     */
    public List<GeneralCommentData> getGeneralComments(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<GeneralCommentData>>() {
            List<GeneralCommentData> run() {
                List<GeneralCommentData> result = new ArrayList<GeneralCommentData>();
                for (Comment c : findReview(id, null).getComments()) {
                    if (isVisible(c)) {
                        result.add(toData(c));
                    }
                }
                return result;
            }
        });
    }

    public List<VersionedLineCommentData> getAllRevisionComments(final PermId<ReviewData> id) {
        return txTemplate.execute(new Tx<List<VersionedLineCommentData>>() {
            List<VersionedLineCommentData> run() {
                return revisionComments(findReview(id, null), null);
            }
        });
    }

    /**
     * Looks the item up directly by perm id, so the view check is made against its owning review.
     * A missing item and an invisible review give the same NotFoundException.
     */
    public List<VersionedLineCommentData> getVersionedComments(final PermId<ReviewItemData> itemId) {
        return txTemplate.execute(new Tx<List<VersionedLineCommentData>>() {
            List<VersionedLineCommentData> run() {
                FileRevisionExtraInfo frx = FRXManager.getByPermaId(itemId.getId());
                if (frx == null || !ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), VIEW, frx.getReview())) {
                    throw new NotFoundException("Review item " + itemId.getId() + " not found");
                }
                return revisionComments(frx.getReview(), frx);
            }
        });
    }

    /**
     * Shared by general comments, line comments and replies. It requires write access and the
     * comment action, then a message that is not blank after trimming, so '  ' is rejected. The
     * new comment stores the trimmed text and the requested draft flag. Callers attach it and then
     * call published.
     */
    private Comment makeComment(Review review, CommentData data) {
        if (!review.checkWriteAccess(currentUser()) || !ReviewUtil.canDoReviewAction("action:commentOnReview", review)) {
            throw new NotPermittedException("You may not comment on review " + review.getPermaId());
        }
        if (data.getMessage() == null || data.getMessage().trim().length() == 0) {
            throw new IllegalArgumentException("A comment needs a message");
        }
        Comment comment = CommentManager.createComment(data.getMessage().trim(), review, currentUser());
        comment.setDraft(data.isDraft());
        return comment;
    }

    /**
     * A draft only fires the comment-created event, while a posted comment goes through
     * publishComment.
     */
    private void published(Comment comment) {
        if (comment.isDraft()) {
            CommentManager.publishCommentCreatedEvent(comment);
        } else {
            CommentManager.publishComment(comment);
        }
    }

    public GeneralCommentData addGeneralComment(final PermId<ReviewData> id, final GeneralCommentData data) {
        return txTemplate.execute(new Tx<GeneralCommentData>() {
            GeneralCommentData run() {
                Review review = findReview(id, null);
                Comment comment = makeComment(review, data);
                review.addComment(comment);
                published(comment);
                return toData(comment);
            }
        });
    }

    /**
     * Anchors the new comment on the item. A to range anchors on the newer revision, and a from
     * range anchors on the older one when the item has it. With neither usable range, a range-less
     * anchor on the newer revision is made. For example, a from range on an item without an older
     * revision yields only the range-less newer anchor. The result is read back through
     * revisionComments so it matches what listing returns.
     */
    public CommentData addComment(final PermId<ReviewItemData> itemId, final VersionedLineCommentData data) {
        return txTemplate.execute(new Tx<CommentData>() {
            CommentData run() {
                FileRevisionExtraInfo frx = FRXManager.getByPermaId(itemId.getId());
                if (frx == null || !ReviewUtil.principalCanDoReviewAction(txTemplate.getEffectivePrincipal(), VIEW, frx.getReview())) {
                    throw new NotFoundException("Review item " + itemId.getId() + " not found");
                }
                Comment comment = makeComment(frx.getReview(), data);
                if (data.getToLineRange() != null) {
                    RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFileRevision()).setLineRange(data.getToLineRange());
                }
                if (data.getFromLineRange() != null && frx.getFromRevision() != null) {
                    RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFromRevision()).setLineRange(data.getFromLineRange());
                }
                if (data.getToLineRange() == null && (data.getFromLineRange() == null || frx.getFromRevision() == null)) {
                    RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFileRevision());
                }
                published(comment);
                List<VersionedLineCommentData> comments = revisionComments(frx.getReview(), frx);
                return comments.get(findIndex(comments, comment));
            }
        });
    }

    /**
     * Finds the comment's position in the list by perm id and throws NotFoundException when it is
     * absent.
     */
    private int findIndex(List<VersionedLineCommentData> comments, Comment comment) {
        for (int i = 0; i < comments.size(); i++) {
            if (comment.getPermaId().equals(comments.get(i).getPermaIdAsString())) {
                return i;
            }
        }
        throw new NotFoundException("Comment " + comment.getPermaId() + " not found");
    }

    /**
     * Only the author, with write access to the review, may edit. A null message leaves the text
     * unchanged, but the draft flag is always taken from the request.
     */
    public void updateComment(final PermId<CommentData> commentId, final GeneralCommentData data) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Comment comment = findComment(commentId);
                if (!comment.getUser().equals(currentUser()) || !comment.getReview().checkWriteAccess(currentUser())) {
                    throw new NotPermittedException("You may not change comment " + commentId.getId());
                }
                if (data.getMessage() != null) {
                    comment.setMessage(data.getMessage().trim());
                }
                // wasDraft must be captured before setDraft overwrites the flag. Draft to posted
                // publishes the comment, and every other change, including posted back to draft,
                // fires an updated event.
                boolean wasDraft = comment.isDraft();
                comment.setDraft(data.isDraft());
                if (wasDraft && !data.isDraft()) {
                    CommentManager.publishComment(comment);
                } else {
                    EventManagerLocator.get().publishEvent(new CommentUpdatedEventImpl(comment.getReview(), comment));
                }
                return null;
            }
        });
    }

    /**
     * Applies the same author and write-access rule as updates, then hands deletion to
     * CommentManager together with the owning review.
     */
    public void removeComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Comment comment = findComment(commentId);
                if (!comment.getUser().equals(currentUser()) || !comment.getReview().checkWriteAccess(currentUser())) {
                    throw new NotPermittedException("You may not remove comment " + commentId.getId());
                }
                CommentManager.deleteComment(comment, comment.getReview());
                return null;
            }
        });
    }

    /**
     * Converts the visible comment and returns only its visible replies.
     */
    public List<GeneralCommentData> getReplies(final PermId<CommentData> commentId) {
        return txTemplate.execute(new Tx<List<GeneralCommentData>>() {
            List<GeneralCommentData> run() {
                return toData(findComment(commentId)).getReplies();
            }
        });
    }

    /**
     * The parent must be visible to the caller. The reply is linked to its parent and added to the
     * parent's list before it is published.
     */
    public GeneralCommentData addReply(final PermId<CommentData> commentId, final GeneralCommentData data) {
        return txTemplate.execute(new Tx<GeneralCommentData>() {
            GeneralCommentData run() {
                Comment parent = findComment(commentId);
                Comment reply = makeComment(parent.getReview(), data);
                reply.setReplyToComment(parent);
                parent.addComment(reply);
                published(reply);
                return toData(reply);
            }
        });
    }

    /**
     * Publishes every draft of the current user on the review and needs only the view right.
     */
    public void postComments(final PermId<ReviewData> id) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                CommentManager.publishDraftComments(findReview(id, null), currentUser());
                return null;
            }
        });
    }

    /**
     * Only the author may publish, and a comment that is already posted is left alone.
     */
    public void postComment(final PermId<CommentData> commentId) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Comment comment = findComment(commentId);
                if (!comment.getUser().equals(currentUser())) {
                    throw new NotPermittedException("You may not publish comment " + commentId.getId());
                }
                if (comment.isDraft()) {
                    CommentManager.publishComment(comment);
                }
                return null;
            }
        });
    }

    /**
     * The permission key depends on the direction, and the caller must also be a reviewer. Only
     * the caller's own completion flag changes.
     */
    public void completeReview(final PermId<ReviewData> id, final boolean complete) {
        txTemplate.execute(new Tx<Object>() {
            Object run() {
                Review review = findReview(id, complete ? "action:completeReview" : "action:uncompleteReview");
                if (!review.isReviewer(currentUser())) {
                    throw new NotPermittedException("You are not a reviewer of " + id.getId());
                }
                if (complete) {
                    review.setReviewerComplete(currentUser());
                } else {
                    review.setReviewerIncomplete(currentUser());
                }
                return null;
            }
        });
    }

    public ReviewData changeState(final PermId<ReviewData> id, final String action) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = findReview(id, null);
                transition(review, action);
                return toData(review, false);
            }
        });
    }

    /**
     * A transition is allowed only if the current state defines it and the action is permitted.
     * The error message names the current state.
     */
    private void transition(Review review, String action) throws Exception {
        if (review.getState().getTransition(action) == null || !ReviewUtil.canDoReviewAction(action, review)) {
            throw new NotPermittedException("You may not do " + action + " on review " + review.getPermaId() + " in state " + review.getState().getName());
        }
        ReviewManager.changeState(review, action, currentUser());
    }

    /**
     * The summary is set before the close transition, so it is in place when the state changes. A
     * null summary keeps the existing one.
     */
    public ReviewData closeReviewWithSummary(final PermId<ReviewData> id, final String summary) {
        return txTemplate.execute(new Tx<ReviewData>() {
            ReviewData run() throws Exception {
                Review review = findReview(id, null);
                if (summary != null) {
                    review.setSummary(summary);
                }
                transition(review, CLOSE);
                return toData(review, false);
            }
        });
    }

    /**
     * Lists the review fields and then the comment fields of the given metrics version, tagged
     * 'review' or 'comment'. An unknown version gives NotFoundException.
     */
    public List<CustomFieldDefData> getMetrics(final int version) {
        return txTemplate.execute(new Tx<List<CustomFieldDefData>>() {
            List<CustomFieldDefData> run() {
                MetricsConfig config = MetricsManager.INSTANCE.getConfig(version);
                if (config == null) {
                    throw new NotFoundException("No metrics version " + version);
                }
                List<CustomFieldDefData> result = new ArrayList<CustomFieldDefData>();
                for (FieldDefinition fd : config.getReviewFields().values()) {
                    result.add(new CustomFieldDefData(fd.getName(), fd.getLabel(), "review"));
                }
                for (FieldDefinition fd : config.getCommentFields().values()) {
                    result.add(new CustomFieldDefData(fd.getName(), fd.getLabel(), "comment"));
                }
                return result;
            }
        });
    }
}
