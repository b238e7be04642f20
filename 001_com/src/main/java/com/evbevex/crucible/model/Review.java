/*
 * Holds one code review's own data (name, state, description, dates, project, perma id history,
 * participants, invitees and file revision extras) and hands lookups and persistence of related
 * records to static managers such as ParticipantManager, FRXManager, LogManager and
 * CommentManager. Roles live as flags on ReviewParticipant objects in the participants set, and
 * the author and moderator are found by scanning that set and then kept in cache fields that
 * setAuthor and setModerator overwrite. The state is stored as a name and resolved to a State
 * object through StateManager only when needed. Moving a review to another project records a new
 * perma id and reconciles the moderator and reviewers with that project's rules. Equality and
 * hashing rest on the database id, so an instance needs its id before it goes into a hash-based
 * collection.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.configuration.metrics.FieldDefinition;
import com.evbevex.crucible.configuration.metrics.MetricsManager;
import com.evbevex.crucible.model.managers.CommentManager;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.model.managers.ParticipantManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Crucible code review.
 */
public class Review extends CommonListMixin implements CommentList, CustomFieldList {
    /**
     * Database id that equals and hashCode depend on; hashCode throws while it is null.
     */
    private Integer id;

    private String reviewName = "no name";
    /**
     * State name as stored; getState resolves it into stateOb on first use, and setStateName
     * clears stateOb so the next call resolves the new name.
     */
    private String state = "Unknown";
    private State stateOb = null;
    private String description;
    private String summary;
    private Date createDate;
    /**
     * Selects the metrics configuration whose review field definitions getFieldDefinitions
     * returns; null means the review has no custom fields.
     */
    private Integer metricsVersion;
    private CrucibleUser creator = null;

    /**
     * Each entry carries one user's role flags, and the author, moderator and reviewer sets are
     * all derived by scanning this set.
     */
    private Set<ReviewParticipant> participants = new HashSet<ReviewParticipant>();
    /**
     * Invited addresses are kept as plain strings, apart from the participants.
     */
    private Set<String> invitees = new HashSet<String>();

    private Review parentReview;

    /**
     * A linked set, so cleanup and deletion visit the file revision extras in insertion order.
     */
    private Set<FileRevisionExtraInfo> frxs = new LinkedHashSet<FileRevisionExtraInfo>();
    private boolean allowReviewerToJoin = false;

    private Project project;
    /**
     * Holds one perma id per project assignment, added by the constructor and by changeProject;
     * getPermaId picks the one matching the current project.
     */
    private Set<ReviewPermaId> permaIds = new HashSet<ReviewPermaId>();

    /**
     * Set by the three-argument constructor, otherwise fetched from the Spring context by
     * getProjectManager when first needed.
     */
    private ProjectManager projectManager;


    /**
     * Leaves project, perma ids and state at their defaults, so getPermaId falls back to the
     * id-based form until a perma id for the project is added.
     */
    public Review() {
        setCreateDate(new Date());
    }

    /**
     * The fields are assigned before addPermaId, which needs both the manager and the project key;
     * the review then starts in StateManager's first state.
     */
    public Review(ProjectManager projectManager, Project project, String name) {
        this.projectManager = projectManager;
        this.project = project;
       addPermaId(projectManager, project);

        setName(name);
        State firstState = StateManager.INSTANCE.getFirstState();
        setState(firstState);
        setCreateDate(new Date());
    }


    /**
     * Looked up from the Spring context on every call instead of being kept in a field.
     */
    private NotificationManager getNotificationManager() {
        return (NotificationManager)SpringContext.getComponent("notificationManager");
    }


    public Set<ReviewPermaId> getPermaIdHistory() {
        return permaIds;
    }

    public void setPermaIdHistory(Set<ReviewPermaId> permaId) {
        this.permaIds = permaId;
    }


    /**
     * Builds a perma id from the project key and the next sequence number the manager hands out
     * for that project, then adds it to the history.
     */
    private void addPermaId(ProjectManager projectManager, Project project) {
        getPermaIdHistory().add(new ReviewPermaId(this, project.getKey(), projectManager.getNextSeqNo(project)));
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public Review getParentReview() {
        return parentReview;
    }

    public void setParentReview(Review parentReview) {
        this.parentReview = parentReview;
    }

    /**
     * Queried through ReviewManager on each call; the review stores no list of its children.
     */
    public List<Review> getChildReviews() {
        return ReviewManager.getReviewChildren(this);
    }

    /**
     * Returns the perma id whose key matches the current project's key, so after changeProject the
     * newer one is used. With no match, a review with id 42 gives "CR-42".
     */
    public String getPermaId() {
        for (ReviewPermaId permaId : permaIds) {
            if (permaId.getPermaIdKey().key.equals(getProject().getKey()))
                return permaId.toString();
        }
        // no perma id for the current project, fall back to one based on the id
        return "CR-" + getId();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String description) {
        this.summary = description;
    }

    public boolean isAllowReviewerToJoin() {
        return allowReviewerToJoin;
    }

    public void setAllowReviewerToJoin(boolean allowReviewerToJoin) {
        this.allowReviewerToJoin = allowReviewerToJoin;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Walks the state changes in the order LogManager returns them and gives the time stamp of the
     * first entry whose new state is "Closed", or null if there is none.
     */
    public Date getClosedDate() {
        List<StateChangeLog> changes = getStateChanges();
        for (StateChangeLog changeLog : changes) {
            if (changeLog.getNewState().equals("Closed")) {
                return changeLog.getTimeStamp();
            }
        }        
        return null;
    }

    public String getName() {
        return reviewName;
    }

    public void setName(String name) {
        this.reviewName = name;
    }

    public String getStateName() {
        return getState().getName();
    }
    public State getState() {
        if ( stateOb == null ) {
            stateOb = StateManager.INSTANCE.getStateByName(state);
        }
        return stateOb;
    }

    public void setStateName(String state) {
        this.state = state;
        this.stateOb = null;
    }

    /**
     * Keeps the name and the cached object in step, so getState needs no lookup afterwards.
     */
    public void setState(State state) {
        this.state = state.getName();
        this.stateOb = state;
    }

    /**
     * True when no reviewer is still incomplete, which includes a review that has no reviewers at
     * all.
     */
    public boolean isAllReviewersComplete() {
        return getActiveReviewers().isEmpty();
    }

    private void setAllReviewersComplete(boolean allReviewersComplete) {
        // intentionally empty
    }

    public Integer getMetricsVersion() {
        return metricsVersion;
    }

    public void setMetricsVersion(Integer metricsVersion) {
        this.metricsVersion = metricsVersion;
    }


// custom fields
    /**
    * returns the field definitions specific to this object.
    * @return map of field definitions
    */
    public Map<String,FieldDefinition> getFieldDefinitions(){
        // Without a metrics version a new, empty map is returned, not null.
        if ( getMetricsVersion()!=null) {
            return MetricsManager.INSTANCE.getConfig(getMetricsVersion()).getReviewFields();
        }
        return new HashMap<String,FieldDefinition>();
    }


// Review files ==========================================================

    public List<CrucibleRevision> getAllReviewFileRevisions() {
        // Read-only wrapper over the manager's list; getFileRevisions returns the same query
        // result without the wrapper.
        return Collections.unmodifiableList(FRXManager.getFileRevisions(this));
    }

    public FileRevisionExtraInfo getFRExtraInfo(CrucibleRevision revision) {
        return FRXManager.getFRExtraInfo(revision, getId());
    }

    public List<StateChangeLog> getStateChanges() {
        return LogManager.getStateChanges(getId(), false);
    }


    /**
     * False when either the creator or the given user is null.
     */
    public boolean isCreator(CrucibleUser user) {
        return getCreator() != null && user != null && getCreator().equals(user);
    }

    /**
     * Looks the user up through ParticipantManager instead of scanning the in-memory participants
     * set.
     */
    public boolean isAuthor(CrucibleUser user) {
        if (user == null) return false;
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && p.isAuthor();
    }

    public boolean isModerator(CrucibleUser user) {
        if (user == null) return false;
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && p.isModerator();
    }

    public boolean isReviewer(CrucibleUser user) {
        if (user == null) return false;
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && p.isReviewer();
    }

    public CrucibleUser getCreator() {
        return creator;
    }

    public void setCreator(CrucibleUser creator) {
        this.creator = creator;
    }

    public Set<ReviewParticipant> getParticipants() {
        return participants;
    }

    private void setParticipants(Set<ReviewParticipant> participants) {
        this.participants = participants;
    }

    public Set<String> getInvitees() {
        return invitees;
    }

    private void setInvitees(Set<String> invitedParticipants) {
        this.invitees = invitedParticipants;
    }

    /**
     * Falls back to the project manager's default project and keeps it, so later calls return that
     * same project.
     */
    public Project getProject() {
        if (project == null) {
            project = getProjectManager().getDefaultProject();
        }
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * The project is set before addPermaId, so the new perma id and later getPermaId calls use the
     * new project's key.
     */
    public void changeProject(Project project) throws DbException {
        setProject(project);
        addPermaId(getProjectManager(), project);
        Set<CrucibleUser> allowedReviewers = project.getAllowedReviewers();
        // A moderator outside the allowed set is replaced only if the project names a default
        // moderator; otherwise the current one stays.
        if (!allowedReviewers.contains(getModerator()) && project.getDefaultModerator() != null) {
            setModerator(project.getDefaultModerator());
        }
        setAllowReviewerToJoin(project.isAllowReviewersToJoin());
        // An empty allowed set means no restriction, so reviewers are pruned only when the set has
        // members.
        if (!allowedReviewers.isEmpty()) {
            // getReviewers builds a fresh set, so removeReviewer can change participants while
            // this loop walks the copy.
            Set<CrucibleUser> currentReviewers = getReviewers();
            for (CrucibleUser cu : currentReviewers) {
                if (!allowedReviewers.contains(cu)) {
                    removeReviewer(cu);
                }
            }
        }
        // Default reviewers are added only when no reviewer remains, whether because of pruning or
        // because there were none to begin with.
        if (getReviewers().isEmpty()) {
            Set<CrucibleUser> defaultReviewers = project.getDefaultReviewers();
            for (CrucibleUser cu : defaultReviewers) {
                addReviewer(cu);
            }
        }
    }

    /**
     * Author cache read by getAuthor; it is filled on the first successful lookup and overwritten
     * by setAuthor.
     */
    public CrucibleUser CachedAuthor = null;
    /**
     * A previous author who is also moderator keeps the participant record and only loses the
     * author flag; otherwise that record is removed and deleted. Setting the author flag on the
     * new participant also clears its reviewer flag.
     */
    public void setAuthor(CrucibleUser user) {
        ReviewParticipant oldAuth = getAuthorP();
        if (oldAuth != null) {
            if (!oldAuth.isModerator())
                removeParticipant(oldAuth);
            else
                oldAuth.setAuthor(false);
        }
        ReviewParticipant p = ParticipantManager.createParticipant(this, user);
        p.setAuthor(true);
        participants.add(p);
        CachedAuthor = user;
    }

    /**
     * Returns the first participant flagged as author in set iteration order, or null.
     */
    public ReviewParticipant getAuthorP() {
        for (ReviewParticipant p : participants) {
            if (p.isAuthor())
                return p;
        }
        return null;
    }

    /**
     * Only a non-null result is cached, so a review without an author scans the participants on
     * every call.
     */
    public CrucibleUser getAuthor() {
        if (CachedAuthor == null) {
            ReviewParticipant p = getAuthorP();
            if (p != null)
                CachedAuthor = p.getUser();
        }
        return CachedAuthor;
    }

    /**
     * Moderator cache, filled and overwritten the same way as CachedAuthor.
     */
    public CrucibleUser CachedModerator = null;
    /**
     * Works like setAuthor: an old moderator who is also author only loses the moderator flag,
     * otherwise that record is removed and deleted.
     */
    public void setModerator(CrucibleUser user) {
        ReviewParticipant oldMod = getModeratorP();
        if (oldMod != null) {
            if (!oldMod.isAuthor())
                removeParticipant(oldMod);
            else
                oldMod.setModerator(false);
        }
        ReviewParticipant p = ParticipantManager.createParticipant(this, user);
        p.setModerator(true);
        participants.add(p);
        CachedModerator = user;

    }
    public ReviewParticipant getModeratorP() {
        for (ReviewParticipant p : participants) {
            if (p.isModerator())
                return p;
        }
        return null;
    }
    public CrucibleUser getModerator() {
        if (CachedModerator == null) {
            ReviewParticipant p = getModeratorP();
            if (p != null)
                CachedModerator = p.getUser();
        }
        return CachedModerator;
    }


    /**
     * Adding the same address twice leaves a single entry.
     */
    public void inviteReviewer(String address) {
        invitees.add(address);
    }

    public void removeInvitee(String address) {
        if (address != null) {
            invitees.remove(address);
        }
    }


    public void removeInviteReviewer(String address) {
        removeInvitee(address);
    }

    /**
     * If the participant returned already holds the author or moderator role, it is returned
     * unchanged and not added as a reviewer, because setting the reviewer flag would clear those
     * roles.
     */
    public ReviewParticipant addReviewer(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.createParticipant(this, user);
        if (!p.isAuthor() && !p.isModerator()) {
            p.setReviewer(true);
            participants.add(p);
        }
        return p;
    }

    /**
     * Removes the participant from the in-memory set and deletes it through ParticipantManager;
     * null is ignored, which lets the user overload pass a user who is not a participant.
     */
    public void removeParticipant(ReviewParticipant p) {
        if (p != null) {
            participants.remove(p);
            ParticipantManager.deleteParticipant(p);
        }
    }

    public void removeParticipant(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        removeParticipant(p);
    }

    public void removeReviewer(CrucibleUser user) {
        removeParticipant(user);
    }

    /**
     * Reviewers whose all-complete flag is not set, collected into a new set on each call.
     */
    public Set<CrucibleUser> getActiveReviewers() {
        HashSet<CrucibleUser> active = new HashSet<CrucibleUser>();
        for (ReviewParticipant p : participants) {
            if (p.isReviewer() && !p.isAllComplete()) {
                active.add(p.getUser());
            }
        }
        return active;
    }

    /**
     * Unmodifiable view: it reflects later changes to participants but cannot be used to make
     * them.
     */
    public Set<ReviewParticipant> getTeam() {
      return Collections.unmodifiableSet(participants);
    }

    public Set<CrucibleUser> getReviewers() {
        HashSet<CrucibleUser> reviewer = new HashSet<CrucibleUser>();
        for (ReviewParticipant p : participants) {
            if (p.isReviewer()) {
                reviewer.add(p.getUser());
            }
        }
        return reviewer;
    }

    public int getCountActiveReviewers() {
        return getActiveReviewers().size();
    }

    public Set<CrucibleUser> getCompletedReviewers() {
        HashSet<CrucibleUser> completed = new HashSet<CrucibleUser>();
        for (ReviewParticipant p : participants) {
            if (p.isReviewer() && p.isAllComplete()) {
                completed.add(p.getUser());
            }
        }
        return completed;
    }

    public int getCountCompletedReviewers() {
        return getCompletedReviewers().size();
    }

    /**
     * False only when the user is not a participant of this review.
     */
    public boolean setReviewerComplete(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && setReviewerComplete(p);
    }

    /**
     * The participant is marked complete before the count, so if it was the last active reviewer
     * the count is zero and the all-complete notice goes out instead of the single-reviewer one.
     * Always returns true and writes a log line with the perma id and the user's display name.
     */
    public boolean setReviewerComplete(ReviewParticipant p) {
        p.setAllComplete(true);
        if (getActiveReviewers().isEmpty()) {
            getNotificationManager().noteAllComplete(this, p.getUser());
        } else {
            getNotificationManager().noteReviewerComplete(this, p.getUser());
        }
        LogManager.log(getPermaId() + ": " + p.getUser().getDisplayName() + " completed review.");
        return true;
    }

    public void setReviewerIncomplete(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        setReviewerIncomplete(p);
    }

    /**
     * Once the flag is cleared a reviewer counts as active again, so a count of one means the
     * review has gone from all complete back to incomplete. A null participant is ignored and
     * sends no notice.
     */
    public void setReviewerIncomplete(ReviewParticipant p) {
        if (p != null) {
            p.setAllComplete(false);
            if (getActiveReviewers().size() == 1)
                getNotificationManager().noteAllNoLongerComplete(this, p.getUser());
            else
                getNotificationManager().noteReviewerIncomplete(this, p.getUser());
        }
    }

    /**
     * Roles are added in the order moderator, author, reviewer, creator; one participant can hold
     * author and moderator together.
     */
    public LinkedList<Role> getUsersRoles(CrucibleUser user) {
        LinkedList<Role> result = new LinkedList<Role>();
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        if (p != null) {
            if (p.isModerator())
                result.add(ReviewManager.MODERATOR);
            if (p.isAuthor())
                result.add(ReviewManager.AUTHOR);
            if (p.isReviewer())
                result.add(ReviewManager.REVIEWER);
        }
        if (creator.equals(user))
            result.add(ReviewManager.CREATOR);

        return result;
    }

    /**
     * Users go into a set, so a user holding several of the requested roles appears once.
     */
    public Set<CrucibleUser> getUsersFromRoles(List roles) {
        HashSet<CrucibleUser> users = new HashSet<CrucibleUser>();
        if (roles.contains(ReviewManager.AUTHOR))
            users.add(getAuthor());
        if (roles.contains(ReviewManager.MODERATOR))
            users.add(getModerator());
        if (roles.contains(ReviewManager.CREATOR))
            users.add(getCreator());
        if (roles.contains(ReviewManager.REVIEWER))
            users.addAll(getReviewers());
        return users;
    }

    /**
     * Write access needs a state outside the closed meta-state and a user who is either a
     * participant or the creator.
     */
    public boolean checkWriteAccess(CrucibleUser user) {
        return !getState().isClosedMetaState() && (ParticipantManager.getByUser(this, user) != null || getCreator().equals(user));
    }

    /**
     * Unlike getActiveReviewers, any participant counts here, not only those flagged as reviewers.
     */
    public boolean checkActiveReviewer(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && !p.isAllComplete();
    }

    public boolean checkCompletedReviewer(CrucibleUser user) {
        ReviewParticipant p = ParticipantManager.getByUser(this, user);
        return p != null && p.isAllComplete();
    }

    public List<CrucibleRevision> getFileRevisions() {
        return FRXManager.getFileRevisions(this);
    }

    public Set<FileRevisionExtraInfo> getFrxs() {
        return frxs;
    }

    private void setFrxs(Set<FileRevisionExtraInfo> frxs) {
        this.frxs = frxs;
    }

    public FileRevisionExtraInfo addFileRevision(CrucibleRevision fr) {
        return FRXManager.createAndAddFRX(fr, this);
    }

    /**
     * Synchronized like removeFRX; returns false when the revision has no extra-info record in
     * this review.
     */
    public synchronized boolean removeFileRevision(CrucibleRevision fr) {
        FileRevisionExtraInfo frx = FRXManager.getFRExtraInfo(fr, getId());

        if (frx != null)
            return removeFRX(frx);
        return false;
    }

    /**
     * Outside the draft state, files with posted comments cannot be removed. Revision comments, with
     * their comments and replies, are deleted before the FRX is. The result says whether it was in
     * this review's set.
     */
    public synchronized boolean removeFRX(FileRevisionExtraInfo frx) {
        if (!getState().isDraftState() && frx.isAnyPostedComments())
            return false;
        frx.deleteAllComments();
        FRXManager.delete(frx);
        return frxs.remove(frx);
    }

    /**
     * Revision comments are collected into a set before the inherited comment list computes the
     * statistics.
     */
    public HashMap getRevisionCommentStats() {
        HashSet<Comment> revisionComments = new HashSet<Comment>();
        revisionComments.addAll( CommentManager.getRevisionCommentComments(this));
        return commentListImpl.getCommentStats(revisionComments);
    }

    public int getRevisionCommentCount() {
        return CommentManager.getReviewFrxsCommentCount(this, null, false, false, null);
    }

    public Collection<Comment> getRevisionCommentComments() {
        return CommentManager.getRevisionCommentComments(this);
    }

    /**
     * Review-level comments from the inherited count plus the comments on file revisions.
     */
    public int getCountAllCommentsInReview() {
        return getCommentCount() + getRevisionCommentCount();
    }

    public String toString() {
        String superStr = super.toString();
        return getPermaId() + ": " + superStr;
    }

    /**
     * Renders the FreeMarker template with this review bound as "review". Any failure is logged,
     * and the text written so far, possibly empty, is returned.
     */
    public String getPrecis() {
        Map<String,Object> root = new HashMap<String,Object>();
        root.put("review", this);

        StringWriter writer = new StringWriter();
        try {
            Template precisTemplate = getTemplate(DEFAULT_PRECIS_TEMPLATE);
            precisTemplate.process(root, writer);
            writer.flush();
        } catch (Exception e) {
            Logs.APP_LOG.error("Exception processing review precis template '" + DEFAULT_PRECIS_TEMPLATE + "'", e);
        }
        return writer.toString();
    }

    /**
     * For example, perma id "CR-42" gives the configured site URL followed by "cru/CR-42/review".
     */
    public String getLink() {
        return AppConfig.getsConfig().getSiteURL() + "cru/" + this.getPermaId() + "/review";
    }


    public void cleanupAllComments() {
        cleanupAllComments(null);
    }

    /**
     * The given user, null in the no-argument form, is passed both to the review-level cleanup and
     * to each file revision extra.
     */
    public void cleanupAllComments(CrucibleUser user) {
        this.cleanUpComments(user);
        for (FileRevisionExtraInfo frx : frxs) {
            frx.cleanUpRevisionComments(user);
        }
    }


    /**
     * Review-level comments are deleted first through the superclass, then each file revision
     * extra's comments.
     */
    public void deleteAllComments() {
        super.deleteAllComments();
        for (FileRevisionExtraInfo frx : frxs) {
            frx.deleteAllComments();
        }
    }


    /**
     * Loads the template by name from the application's template configuration; I/O failures
     * propagate to getPrecis, which logs them.
     */
    protected Template getTemplate(String filename) throws IOException {
        return AppConfig.getsConfig().getTemplateConfig().getTemplate(filename);
    }

    private ProjectManager getProjectManager() {
        if (projectManager == null) {
            projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
        }
        return projectManager;
    }

    private static final String DEFAULT_PRECIS_TEMPLATE = "review-precis-plain.ftl";


    /**
     * A review is never its own descendant, even when the parent chain would otherwise say so.
     */
    public boolean isDescendantOf(Review parent) {
        return (this != parent) && (isUnseenDescendantOf(parent, new HashSet<Integer>()));
    }

    /**
     * Walks up the parent chain, adding each ancestor's id to seenReviews and returning true once
     * the target id is among them. Example: C's parent is B and B's parent is A; checking C
     * against A records B, then A, and returns true.
     */
    private boolean isUnseenDescendantOf(Review parent, Set<Integer> seenReviews) {
        if (getParentReview() == null)
            return false;
        seenReviews.add(getParentReview().getId());
        return seenReviews.contains(parent.getId()) || getParentReview().isUnseenDescendantOf(parent, seenReviews);
    }

    /**
     * A review without an id equals only itself; otherwise the ids decide.
     */
    public boolean equals (Object o) {
        if ( this == o ) return true;
        if (id == null) return false;
        if(o != null && o instanceof Review){
            final Integer oid = ((Review) o).getId();
            return oid != null && id.equals(oid);
        }else{
            return false;
        }
    }

    public int hashCode() {
        if (id == null) {
            throw new IllegalStateException("Called hashCode with null id");
        }
        return id;
    }

    private String defaultSource;
    public String getDefaultSource() {
        return defaultSource;
    }
    public void setDefaultSource(String defaultSource) {
        this.defaultSource = defaultSource;
    }
}
