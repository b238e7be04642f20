/*
 * Builds the review-list filters shown to a user or a project. Each filter is a FilterDef whose
 * fields hold the review state names (from StateManager), the roles the user must hold and the
 * project. getFilterDefsByKey turns one of the string keys below into one or more of these defs.
 * Each def takes the user and project this object holds at the moment it is built, so set them
 * before asking for filters.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.StateManager;

import java.util.LinkedList;
import java.util.List;

public class ReviewFilters {
    /**
     * Null when built with the project constructor; filters built before setUser is called keep
     * null in their role fields.
     */
    private CrucibleUser user;
    /**
     * Null when built with the user constructor; every def except the custom one copies it as it
     * stands.
     */
    private Project project;

    public static final String ALL_REVIEWS = "allReviews";
    public static final String ALL_OPEN_REVIEWS = "allOpenReviews";
    public static final String ALL_CLOSED_REVIEWS = "allClosedReviews";
    public static final String ALL_DRAFT_REVIEWS = "draftReviews";
    public static final String TO_REVIEW = "toReview";
    public final static String REQUIRE_MY_APPROVAL = "requireMyApproval";
    public static final String TO_SUMMARIZE = "toSummarize";
    public static final String OUT_FOR_REVIEW = "outForReview";
    public final static String MY_DRAFT = "drafts";
    public final static String MY_OPEN = "open";
    public final static String MY_CLOSED = "closed";
    public final static String MY_TRASH = "trash";
    public final static String CUSTOM = "custom";

    /**
     * The same singleton that some methods reach as StateManager.INSTANCE, so both spellings read
     * the same state names.
     */
    private final StateManager stateMgr = StateManager.INSTANCE;

    /**
     * An inner class, not a static one, so each instance needs an enclosing ReviewFilters; outside
     * code gets one through makeFilter. Fields left unset stay null, or false for orRoles.
     */
    public class FilterDef {
        public String[] state;
        public CrucibleUser author;
        public CrucibleUser moderator;
        public CrucibleUser creator;
        public CrucibleUser reviewer;

        public Boolean complete;
        public Boolean allReviewersComplete;
        public String filterName;
        public String filterDescription;
        public Project project;
        /**
         * Set to true only in the defs that fill more than one role field with the same user.
         */
        public boolean orRoles = false;

    }

    public ReviewFilters(CrucibleUser user) {
        this.user = user;
    }

    public ReviewFilters(Project project) {
        this.project = project;
    }

    public CrucibleUser getUser() {
        return user;
    }

    public void setUser(CrucibleUser user) {
        this.user = user;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * All keys are distinct strings, so at most one branch runs. An unknown or null key gives an
     * empty list, since equals is called on the constant. OUT_FOR_REVIEW gives two defs and
     * MY_OPEN gives three, in the order they are added.
     */
    public List<FilterDef> getFilterDefsByKey(String key) {
        List<FilterDef> filters = new LinkedList<FilterDef>();
        if (ALL_REVIEWS.equals(key)) {
            filters.add(getAllReviewsFilterDef());
        }
        if (ALL_OPEN_REVIEWS.equals(key)) {
            filters.add(getAllOpenReviewsFilterDef());
        }
        if (ALL_CLOSED_REVIEWS.equals(key)) {
            filters.add(getAllClosedReviewsFilterDef());
        }
        if (ALL_DRAFT_REVIEWS.equals(key)) {
            filters.add(getAllDraftReviewsFilterDef());
        }
        if (TO_REVIEW.equals(key)) {
            filters.add(getToReviewFilterDef());
        }
        if (REQUIRE_MY_APPROVAL.equals(key)) {
            filters.add(getRequireMyApprovalFilterDef());
        }
        if (TO_SUMMARIZE.equals(key)) {
            filters.add(getToSummarizeFilterDef());
        }
        // Two defs together: review-state reviews where the user is author or moderator, plus
        // approval-state reviews the user authored.
        if (OUT_FOR_REVIEW.equals(key)) {
            filters.add(getAuthorModeratorInProgressFilterDef());
            filters.add(getAuthorInProgressFilterDef());
        }
        if (MY_DRAFT.equals(key)) {
            filters.add(getAllMyDraftReviewsFilterDef());
        }
        // The open list reuses the approval and my-drafts defs, so a draft review can match both
        // the first and the third def.
        if (MY_OPEN.equals(key)) {
            filters.add(getAllMyOpenReviewsFilterDef());
            filters.add(getRequireMyApprovalFilterDef());
            filters.add(getAllMyDraftReviewsFilterDef());
        }
        if (MY_CLOSED.equals(key)) {
            filters.add(getAllMyClosedReviewsFilterDef());
        }
        if (MY_TRASH.equals(key)) {
            filters.add(getMyTrashedReviewsFilterDef());
        }
        if (CUSTOM.equals(key)) {
            filters.add(getCustomFilterDef());
        }
        return filters;
    }

    /**
     * Lets code outside this class create an empty FilterDef bound to this instance.
     */
    public FilterDef makeFilter() {
        return new FilterDef();
    }

    /**
     * Uses every state that StateManager does not count as dead, so abandoned reviews are left
     * out.
     */
    public FilterDef getAllReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = StateManager.INSTANCE.getNotDeadStateNames();
        f.filterName = "All Reviews";
        f.project = project;
        return f;
    }

    public FilterDef getAllDraftReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = new String[]{stateMgr.getDraftState().getName()};
        f.filterDescription = "All Draft reviews";
        f.filterName = "Drafts";
        f.project = project;
        return f;
    }

    public FilterDef getAllOpenReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = StateManager.INSTANCE.getOpenStateNames();
        f.filterName = "All Open Reviews";
        f.project = project;
        return f;
    }

    public FilterDef getAllClosedReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = StateManager.INSTANCE.getClosedStateNames();
        f.filterName = "All Closed Reviews";
        f.project = project;
        return f;
    }

    /**
     * Only review-state reviews where this user is a reviewer and the complete flag is false.
     */
    public FilterDef getToReviewFilterDef() {
        FilterDef f = makeFilter();
        f.state = new String[]{stateMgr.getReviewState().getName()};
        f.filterName = "To Review";
        f.filterDescription = "Reviews you need to do as reviewer";
        f.reviewer = user;
        f.complete = Boolean.FALSE;
        f.project = project;
        return f;
    }

    public FilterDef getRequireMyApprovalFilterDef() {
        FilterDef f = makeFilter();
        f.state = new String[]{stateMgr.getApprovalState().getName()};
        f.filterName = "Require My Approval";
        f.filterDescription = "Reviews awaiting my approval as moderator";
        f.moderator = user;
        f.project = project;
        return f;
    }

    /**
     * Covers both review and summarize states, but only where all reviewers are complete. That
     * makes it the counterpart of the Out For Review def below, which asks for false on the same
     * flag.
     */
    public FilterDef getToSummarizeFilterDef() {
        FilterDef f = makeFilter();
        f.state = new String[]{stateMgr.getReviewState().getName(), stateMgr.getSummarizeState().getName()};
        f.filterName = "To Summarize";
        f.filterDescription = "Reviews that need summarizing as moderator";
        f.moderator = user;
        f.allReviewersComplete = Boolean.TRUE;
        f.project = project;
        return f;
    }

    /**
     * The author and moderator fields both hold the user, with orRoles set, so holding either role
     * matches.
     */
    public FilterDef getAuthorModeratorInProgressFilterDef() {
        FilterDef f = makeFilter();
        f.state = new String[]{stateMgr.getReviewState().getName()};
        f.filterName = "Out For Review";
        f.filterDescription = "Reviews that are in progress but don't require your immediate action";
        f.moderator = user;
        f.author = user;
        f.orRoles = true;
        f.allReviewersComplete = Boolean.FALSE;
        f.project = project;
        return f;
    }

    /**
     * Uses the approval state with the author role alone, and has no orRoles.
     */
    public FilterDef getAuthorInProgressFilterDef() {
        FilterDef f = makeFilter();
        f.state = new String[]{stateMgr.getApprovalState().getName()};
        f.filterName = "Out For Review";
        f.filterDescription = "Reviews that are in progress";
        f.author = user;
        f.allReviewersComplete = Boolean.FALSE;
        f.project = project;
        return f;
    }

    public FilterDef getAllMyDraftReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = new String[]{stateMgr.getDraftState().getName()};
        f.filterDescription = "My draft reviews";
        f.filterName = "Drafts";
        f.creator = user;
        f.project = project;
        return f;
    }

    /**
     * All four role fields hold the same user, with orRoles set, so any involvement in an
     * open-state review matches.
     */
    public FilterDef getAllMyOpenReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = StateManager.INSTANCE.getOpenStateNames();
        f.filterName = "Open";
        f.filterDescription = "Open reviews I am involed in";
        f.author = user;
        f.moderator = user;
        f.creator = user;
        f.reviewer = user;
        f.orRoles = true;
        f.project = project;
        return f;
    }

    public FilterDef getAllMyClosedReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = StateManager.INSTANCE.getClosedStateNames();
        f.filterName = "Closed";
        f.filterDescription = "Closed Reviews I Participated In";
        f.author = user;
        f.moderator = user;
        f.creator = user;
        f.reviewer = user;
        f.orRoles = true;
        f.project = project;
        return f;
    }

    /**
     * Only the name is set: no states, roles or project, even when this object holds a project.
     */
    public FilterDef getCustomFilterDef() {
        FilterDef f = new FilterDef();
        f.filterName = "Custom Filter";
        return f;
    }

    /**
     * Uses the dead state, but only for reviews this user created.
     */
    public FilterDef getMyTrashedReviewsFilterDef() {
        FilterDef f = new FilterDef();
        f.state = new String[]{stateMgr.getDeadState().getName()};
        f.filterDescription = "My abandoned reviews";
        f.filterName = "Abandoned";
        f.creator = user;
        f.project = project;
        return f;
    }
}
