/*
 * Lists reviews page by page, delegating every criterion, result list and count to one
 * ReviewFilterState built for the current user with "toReview" as its starting filter. Request
 * parameters reach that state through the setters here. execute only restores the filter kept in
 * the session and returns SUCCESS. Views then read the filtered rows and the per-filter counts,
 * each computed by the state on request.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.crucible.view.ReviewFilterState;
import com.evbevex.crucible.view.RowDetail;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ReviewQueryAction extends PagedSearch {

    /**
     * Created in a field initializer, so the current user must already be available when the
     * action is constructed.
     */
    private ReviewFilterState filterState = new ReviewFilterState(getCurrentUser(), "toReview", "ReviewQueryAction");

    @Override
    public String execute() {
        filterState.setFilterFromSession();
        return SUCCESS;
    }

    public boolean isNoReviews() {
        // Based on the "allReviews" count, not on the filter currently selected, so a narrow
        // filter with no hits does not make this true.
        return getCountAllReviews() == 0;
    }

    public String[] getState() {
        return filterState.getState();
    }

    public void setState(String[] state) {
        filterState.setState(state);
    }

    public String getAuthor() {
        return filterState.getAuthor();
    }

    public void setAuthor(String author) {
        filterState.setAuthor(author);
    }

    public String getModerator() {
        return filterState.getModerator();
    }

    public void setModerator(String moderator) {
        filterState.setModerator(moderator);
    }

    public String getCreator() {
        return filterState.getCreator();
    }

    public void setCreator(String creator) {
        filterState.setCreator(creator);
    }

    public String getReviewer() {
        return filterState.getReviewer();
    }

    public void setReviewer(String reviewer) {
        filterState.setReviewer(reviewer);
    }

    public String getTitle() {
        return filterState.getTitle();
    }

    public void setTitle(String title) {
        filterState.setTitle(title);
    }

    public boolean getOrRoles() {
        return filterState.getOrRoles();
    }

    public void setOrRoles(boolean orRoles) {
        filterState.setOrRoles(orRoles);
    }

    public String getComplete() {
        return filterState.getComplete();
    }

    public void setComplete(String complete) {
        filterState.setComplete(complete);
    }

    public String getFilterName() {
        return filterState.getFilterName();
    }

    public String getFilterDescription() {
        return filterState.getFilterDescription();
    }

    public void setFilter(String filter) {
        filterState.setFilter(filter);
    }

    public String getFilter() {
        return filterState.getFilter();
    }

    public String getProjectKey() {
        Project project = filterState.getProject();
        // A project key that resolved to no project reads back as null.
        return project == null ? null : project.getKey();
    }

    public void setProject(String projectKey) {
        // The key is resolved to a Project right away; the filter state holds the project, not the
        // key.
        filterState.setProject(projectManager.getProjectByKey(projectKey));
    }

    public List<Project> getProjects() {
        return ProjectUtil.getVisibleProjects();
    }

    public Collection getStates() {
        return filterState.getStates();
    }

    @Override
    public String getFilterParams() {
        return filterState.getFilterParams();
    }

    public List<RowDetail> getFilteredReviewDetails() {
        // Passes this action so the state can use its paging settings when picking rows.
        return filterState.getFilteredReviewDetails(this);
    }

    @SuppressWarnings("unchecked")
    public Iterator getReviewDetails() { return filterState.getReviewDetailsMap().values().iterator(); }

    @Override
    public int getNumberOfResults() {
        return filterState.getNumberOfResults();
    }

    public long getCountToReview() {
        return filterState.countFilteredReviews("toReview");
    }

    public long getCountRequireMyApproval() {
        return filterState.countFilteredReviews("requireMyApproval");
    }

    /**
     * These two counts come from countFilteredReviewResults and return int, while the other counts
     * use countFilteredReviews and return long.
     */
    public int getCountToSummarize() {
        return filterState.countFilteredReviewResults("toSummarize");
    }

    public int getCountOutForReview() {
        return filterState.countFilteredReviewResults("outForReview");
    }

    public long getCountDrafts() {
        return filterState.countFilteredReviews("drafts");
    }

    public long getCountClosed() {
        return filterState.countFilteredReviews("closed");
    }

    public long getCountOpen() {
        return filterState.countFilteredReviews("open");
    }

    public long getCountTrash() {
        return filterState.countFilteredReviews("trash");
    }

    public long getCountAllReviews() {
        return filterState.countFilteredReviews("allReviews");
    }

    public long getCountAllOpenReviews() {
        return filterState.countFilteredReviews("allOpenReviews");
    }

    public long getCountAllClosedReviews() {
        return filterState.countFilteredReviews("allClosedReviews");
    }

    public boolean isSomeResultsHidden() {
        // A custom filter never reports hidden results; a named filter does when the shown count
        // differs from its full count, e.g. 50 shown of 120 gives true.
        if (filterState.getFilter().equals("custom")) {
            return false;
        } else {
            return getNumberOfResults() != filterState.countFilteredReviews(filterState.getFilter());
        }
    }
}
