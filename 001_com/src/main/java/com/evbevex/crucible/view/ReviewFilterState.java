/*
 * Holds the criteria of a review search page: either a named predefined filter or a "custom" one
 * made of role users, states, completeness, project and title. The choice is kept in the HTTP
 * session under keys built from the action name, and each name resolves through ReviewFilters to
 * one or more FilterDefs that ReviewManager queries. Matching review IDs are merged across
 * FilterDefs, kept only where the current principal may view the review, sorted in reverse and
 * cached. For a custom filter, getFilterDefByName writes the filled FilterDef and title into the
 * session, and setFilterFromSession later reads them back into the fields.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.actions.PagedSearch;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.model.managers.StateManager;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.util.HqlUtil;
import com.evbevex.crucible.view.ReviewFilters.FilterDef;
import com.evbevex.fisheye.util.NaturalComparator;
import com.evbevex.fisheye.web.UrlHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Controls the filter for review results.
 */
public class ReviewFilterState {

    private ReviewFilters reviewFilters;
    /**
     * Computed once by getFilteredReviewIds and reused afterwards; no method here clears it.
     */
    private List<Integer> filteredReviewIds;

    private String title;
    private String filter;
    private HttpSession httpSes;
    /**
     * Names of the selected review states; also passed to each StateDO so the page can mark which
     * states are chosen.
     */
    private String[] state;

    private String author;
    private String moderator;
    private String creator;
    private String reviewer;
    private String filterName;
    private String filterDescription;

    /**
     * Session key names; the constructor replaces these defaults with ones built from the action
     * name.
     */
    private String FILTER = "com.evbevex.crucible.actions.ReviewQueryAction.filter";
    private String FILTER_DEF = "com.evbevex.crucible.actions.ReviewQueryAction.filterDef";
    private String FILTER_TITLE = "com.evbevex.crucible.actions.ReviewQueryAction.filterTitle";
    public static String COMPLETE_ANY = "any";
    public static String COMPLETE = "complete";
    public static String COMPLETE_NOT = "incomplete";

    private LinkedHashMap<Integer, RowDetail> reviewDetails;
    private Project project;
    private boolean orRoles;
    /**
     * Three values: null means any, TRUE complete, FALSE incomplete, mapped to and from the
     * strings by getComplete and setComplete.
     */
    private Boolean complete;
    private final String defaultFilter;

    /**
     * Needs a current request from CrucibleFilter, since the session is taken from it.
     */
    public ReviewFilterState (CrucibleUser user, String defaultFilter, String actionName) {
        this.defaultFilter = defaultFilter;        
        this.reviewFilters = new ReviewFilters(user);
        this.httpSes = CrucibleFilter.getRequest().getSession();
        // Runs while FILTER still holds the ReviewQueryAction key, so this check and the setFilter
        // call both use that key rather than the action-specific key assigned below.
        if (httpSes.getAttribute(FILTER) == null) {
            setFilter(defaultFilter);
        }
        this.FILTER = "com.evbevex.crucible.actions."+actionName+".filter";
        this.FILTER_DEF = "com.evbevex.crucible.actions."+actionName+".filterDef";
        this.FILTER_TITLE = "com.evbevex.crucible.actions."+actionName+".filterTitle";
    }

    public String[] getState() {
        return state;
    }

    /**
     * Wraps every known state together with the current selection array.
     */
    public Collection getStates() {
        List<State> states = StateManager.INSTANCE.getStates();
        LinkedList<StateDO> wrappedStates = new LinkedList<>();
        for (State state1 : states) {
            wrappedStates.add(new StateDO(state1, state));
        }
        return wrappedStates;
    }

    public void setState(String[] state) {
        this.state = state;
    }


    public String getFilterName() {
        return filterName;
    }

    public String getFilterDescription() {
        return filterDescription;
    }

    public boolean getOrRoles() {
        return orRoles;
    }

    public void setOrRoles(boolean orRoles) {
        this.orRoles = orRoles;
    }

    public String getComplete() {
        if (complete == null) {
            return COMPLETE_ANY;
        } else if (complete) {
            return COMPLETE;
        } else {
            return COMPLETE_NOT;
        }
    }

    public void setComplete(String complete) {
        if (COMPLETE.equals(complete)) {
            this.complete = Boolean.TRUE;
        } else if (COMPLETE_NOT.equals(complete)) {
            this.complete = Boolean.FALSE;
        } else {
            this.complete = null; // "any", null or any other value
        }
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getModerator() {
        return moderator;
    }

    public void setModerator(String moderator) {
        this.moderator = moderator;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }


    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    /**
     * Use the information supplied by the PagedSearch object to construct a sublist from the
     * filteredReviewDetails list
     */
    public List<RowDetail> getFilteredReviewDetails(PagedSearch pagedSearch) {
        // Copies rows from index start up to end (exclusive), so start 20 and end 40 give 20 rows
        // in reverse ID order; an ID missing from the details map yields a null row.
        List reviewIds = getFilteredReviewIds();
        LinkedHashMap<Integer, RowDetail> reviewDetails = getReviewDetailsMap();

        List<RowDetail> details = new ArrayList<>();
        final int end = pagedSearch.getEnd();
        for (int i = pagedSearch.getStart(); i < end; i++) {
            Integer id = (Integer) reviewIds.get(i);
            details.add(reviewDetails.get(id));
        }
        return details;
    }

    /**
     * Returns reverse sorted ID values
     *
     * @return List<Integer> - review Ids
     */
    public List<Integer> getFilteredReviewIds() {

        // The FilterDefs are resolved on every call, even when IDs are cached, so a custom filter
        // also refreshes its session attributes here.
        List<FilterDef> filters = getFilterDefByName(getFilter());
        applyProjectToFilters(filters);

        if (filteredReviewIds == null) {

            // The set removes IDs matched by more than one FilterDef, and each ID is kept only if
            // the current principal has action:viewReview on that review.
            HashSet<Integer> results = new HashSet<>();
            for (FilterDef fd : filters) {
                Collection<Integer> ids = ReviewManager.getReviewsAsRolesInStates(fd, title, "review.id", "review.id");
                for (Integer id : ids) {
                    final Review r = ReviewManager.getById(id);
                    if (ReviewUtil.principalCanDoReviewAction(CrucibleFilter.getCurrentPrincipal(), "action:viewReview", r)) {
                        results.add(id);
                    }
                }
            }

            filteredReviewIds = new LinkedList<>(results);
            // Reverse order puts higher IDs first, for example 3, 10, 7 become 10, 7, 3.
            Collections.sort(filteredReviewIds, NaturalComparator.REVERSE_INSTANCE);
        }
        return filteredReviewIds;
    }

    /**
     * Adds the count of each FilterDef, so a review matched by two FilterDefs counts twice; the
     * title narrows the query here but not in countFilteredReviewResults.
     */
    public long countFilteredReviews(String filter) {
        long count = 0;
        List<FilterDef> filters = reviewFilters.getFilterDefsByKey(filter);
        applyProjectToFilters(filters);

        for (FilterDef fd : filters) {
            count += HqlUtil.getCountFromSet(ReviewManager.getReviewsAsRolesInStates(fd, title, "count(distinct review.id)", null));
        }
        return count;
    }

    /**
     * Unions the IDs of all FilterDefs, so each review counts once; no title is passed to the
     * query.
     */
    public int countFilteredReviewResults(String filter) {

        HashSet results = new HashSet();
        List<FilterDef> filters = reviewFilters.getFilterDefsByKey(filter);
        applyProjectToFilters(filters);

        for (FilterDef fd : filters) {
            results.addAll(ReviewManager.getReviewsAsRolesInStates(fd, null, "review.id", "review.id"));
        }
        return results.size();
    }

    /**
     * Records the first FilterDef's name; for "custom" it fills that FilterDef from the fields,
     * and for a predefined filter it copies the FilterDef back into the fields.
     */
    public List<FilterDef> getFilterDefByName(String name) {
        List<FilterDef> filters = reviewFilters.getFilterDefsByKey(name);

        if (!filters.isEmpty()) {
            FilterDef fd = filters.get(0);
            filterName = fd.filterName;

            if ("custom".equals(name)) {
                fd.author = CrucibleUserManager.getUserByName(author);
                fd.moderator = CrucibleUserManager.getUserByName(moderator);
                fd.creator = CrucibleUserManager.getUserByName(creator);
                fd.reviewer = CrucibleUserManager.getUserByName(reviewer);
                fd.state = state;
                fd.project = project;
                fd.orRoles = orRoles;
                // With no reviewer and complete TRUE, the flag goes to allReviewersComplete; with
                // a reviewer it goes to complete, which applies to that reviewer only.
                if (fd.reviewer == null && complete != null) {
                    // if we weren't given a reviewer then complete refers to all reviewers in the review
                    fd.allReviewersComplete = complete;
                } else {
                    // if we were given a reviewer then complete does just refer to them
                    fd.complete = complete;                       
                }

                // Stored so that setFilterFromSession can rebuild the custom criteria on a later
                // request.
                httpSes.setAttribute(FILTER_DEF, fd);
                httpSes.setAttribute(FILTER_TITLE, getTitle());
            } else {
                applyProjectToFilters(filters);
                // only handles a single filterdef
                if (filters.size() == 1) {
                    this.author = fd.author != null ? fd.author.getUserName() : null;
                    this.moderator = fd.moderator != null ? fd.moderator.getUserName() : null;
                    this.creator = fd.creator != null ? fd.creator.getUserName() : null;
                    this.reviewer = fd.reviewer != null ? fd.reviewer.getUserName() : null;
                    this.state = fd.state;
                    this.orRoles = fd.orRoles;
                    this.complete = fd.complete;
                    this.project = fd.project;
                }
            }
        }
        return filters;
    }

    /**
     * Records the choice in the session as well as on this instance, and takes the display name
     * and description from the first FilterDef.
     */
    public void setFilter(String filter) {
        httpSes.setAttribute(FILTER, filter);
        this.filter = filter;
        List<FilterDef> filters = reviewFilters.getFilterDefsByKey(filter);

        applyProjectToFilters(filters);

        if (!filters.isEmpty()) {
            FilterDef fd = filters.get(0);
            this.filterName = fd.filterName;
            this.filterDescription = fd.filterDescription;
        }
    }

    // Set the project of each filter to the current project.
    private void applyProjectToFilters(List<FilterDef> filters) {
        for (FilterDef fdef : filters) {
            fdef.project = getProject();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Check the session for filter attributes and apply these to the filter
     */
    public void setFilterFromSession() {
        // Acts only when no filter is set on this instance yet; otherwise the session is ignored.
        if (getFilter() == null) {
            String filter = (String)httpSes.getAttribute(FILTER);
            if (filter == null) {
                filter = defaultFilter;
            }
            setFilter(filter);
            // The cast assumes the session holds a FilterDef under FILTER_DEF whenever the stored
            // filter is "custom".
            if (filter != null && filter.equals("custom")) {
                FilterDef fd = (FilterDef)httpSes.getAttribute(FILTER_DEF);
                this.author = fd.author != null ? fd.author.getUserName() : null;
                this.moderator = fd.moderator != null ? fd.moderator.getUserName() : null;
                this.creator = fd.creator != null ? fd.creator.getUserName() : null;
                this.reviewer = fd.reviewer != null ? fd.reviewer.getUserName() : null;
                this.state = fd.state;
                this.orRoles = fd.orRoles;
                // Reverses the split in getFilterDefByName: with no reviewer and no per-reviewer
                // value, the all-reviewers flag is used.
                this.complete = fd.reviewer == null && fd.complete == null ? fd.allReviewersComplete : fd.complete;
                this.project = fd.project;
                setTitle((String)httpSes.getAttribute(FILTER_TITLE));
            }
        }
    }

    /**
     * request parameters needed for this filter
     *
     * @return a URL string constructed from the required filter params
     */
    public String getFilterParams() {
        UrlHelper url = new UrlHelper();
        // Requires a non-null filter; for "custom" every criterion is added so the link reproduces
        // the same search.
        if (getFilter().equals("custom")) {
            url.putParam("title",getTitle());
            url.putParam("author",author);
            url.putParam("moderator",moderator);
            url.putParam("creator",creator);
            url.putParam("reviewer",reviewer);
            url.putParam("state",state);
            url.putParam("orRoles", Boolean.toString(orRoles));
            url.putParam("complete",getComplete());
            url.putParam("project",(project == null ? null : project.getKey()));
        }
        url.putParam("filter",getFilter());

        return url.toString();
    }

    public LinkedHashMap<Integer, RowDetail> getReviewDetailsMap() {
        // Loaded from ReviewManager on first use and reused for later page requests on this
        // instance.
        if (reviewDetails == null) {
            reviewDetails = ReviewManager.getReviewDetailsMap();
        }
        return reviewDetails;
    }

    public int getNumberOfResults() {
        // Each call runs getFilteredReviewIds, which resolves the filter again even when the IDs
        // are cached.
        return getFilteredReviewIds() == null ? 0 : getFilteredReviewIds().size();
    }
}
