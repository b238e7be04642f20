/*
 * Creates an empty review in a project inside one transaction. The project comes from setProjectId
 * or setProjectKey, or, when neither gave one, from the user's only creatable project. The review
 * is made with the project's defaults and the current user as author and creator, and as moderator
 * when no default moderator exists. Each early return commits first, and the finally block rolls
 * back anything not committed, such as after an exception.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.actions.BaseAction;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.ReviewManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.logging.Logs;

import java.util.List;

public class CreateBlankReviewAction extends BaseAction {
    private Review review;
    private Project project;

    /**
     * Overwrites project even when the id is unknown, unlike setProjectKey, which keeps the
     * previous project for an unknown key.
     */
    public void setProjectId(int projectId) {
        project = projectManager.getProjectById(projectId);
    }

    public void setProjectKey(String projectKey) {
        Project p = projectManager.getProjectByKey(projectKey);
        if (p != null) {
            this.project = p;
        }
    }

    public Project getProject() {
        return project;
    }


   /**
    * Empty until execute has created the review.
    */
   public String getPermaId() {
        return review == null ? "" : review.getPermaId();
    }

    public String getActionName() {
        return "createReview";
    }

    public String execute() throws Exception {
        try {
            beginTx();
            if (getCurrentUser() == null) {
                commitTx();
                return "loginRequired";
            }
            if (project == null) {
                List<Project> allProjects = getProjectsCanCreateIn();
                // With zero or several creatable projects no project is chosen, and the user is
                // sent to "selectProject".
                if (allProjects.size() == 1) {
                    project = allProjects.get(0);
                }
            }
            if (project == null) {
                commitTx();
                return "selectProject";
            } else {
                if (!ReviewUtil.principalCanDoProjectAction(getPrincipal(), "action:createReview", project)) {
                    addActionMessage("You do not have permission to create reviews in project " + project.getName());

                    commitTx();
                    return "selectProject";
                }
            }
            review = ReviewManager.createReviewWithDefaults(projectManager, project, "");
            review.setDescription("");
            review.setAuthor(getCurrentUser());
            if (review.getModerator() == null) {
                review.setModerator(getCurrentUser());
            }
            review.setCreator(getCurrentUser());
            // A default source set by the project defaults is kept; only when there is none is the
            // default repository's name used, if such a repository exists.
            if (review.getDefaultSource() == null) {
                Source defaultRepo = getDefaultRepo();
                if (defaultRepo != null) {
                    review.setDefaultSource(defaultRepo.getName());
                }
            }

            commitTx();
            Logs.APP_LOG.debug("Created review " + review.getPermaId());
            return "done";
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
