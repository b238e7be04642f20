/*
 * Dispatches a project admin operation named by op on the project whose id arrives as a string.
 * Edit prepares ProjectData for the form, and Delete removes the project when deleteProject allows
 * it. deleteWithAction first deletes or moves the project's reviews, and cancel returns to the
 * list. The result names "success", "list", "delete" and "error" choose the next page.
 */
package com.evbevex.crucible.actions.admin.project;

import com.evbevex.crucible.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents operation to be performed on / with a given project
 */
public class ProjectOperationAction extends AbstractProjectFormAction {
    private String op;
    private String deleteAction;
    private String id = null;
    private ProjectData project;
    private ProjectDataFactory projectDataFactory;
    private List<Project> projects;
    private String moveToProjectId;

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String execute() throws Exception {
        if ("Edit".equals(op)) {
            project = projectDataFactory.createFromProject(getProject());
            return "success";
        } else if ("Delete".equals(op)) {
            Project p = getProject();
            // The default project is never deleted, whatever op is given; doDeleteAction repeats
            // this check.
            if (projectManager.getDefaultProject().equals(p)) {
                addActionError("Default Project can't be deleted.");
                return "error";
            }
            // A false return from deleteProject leads to the "delete" result instead of the list.
            if (projectManager.deleteProject(p)) {
                return "list";
            } else {
                return "delete";
            }
        } else if ("deleteWithAction".equals(op)) {
            return doDeleteAction();
        } else if ("cancel".equals(op)) {
            return "list";
        } else {
            // Any other op, including null, ends the request with a RuntimeException.
            throw new RuntimeException("Unrecognised operation " + op);
        }
    }

    private String doDeleteAction() {
        if (projectManager.getDefaultProject().equals(getProject())) {
            addActionError("Default Project can't be deleted.");
            return "error";
        }
        // deleteAction decides what happens to the project's reviews before the project is
        // removed; an unset or unknown value returns to "delete" with an error.
        if ("deleteReviews".equals(deleteAction)) {
            projectManager.deleteAllReviews(getProject());
            projectManager.deleteProject(getProject());
            return "list";
        } else if ("moveReviews".equals(deleteAction)) {
            // moveToProjectId must be an integer string; a non-numeric value makes
            // Integer.parseInt throw.
            Project newProject = projectManager.getProjectById(Integer.parseInt(moveToProjectId));
            projectManager.moveAllReviews(getProject(), newProject);
            projectManager.deleteProject(getProject());
            return "list";
        } else {
            addActionError("You must choose an action.");
            return "delete";
        }
    }

    @Override
    public Project getProject() {
        try {
            // Parsed and fetched anew on every call, so each caller queries the project manager
            // again; a non-numeric id becomes a RuntimeException naming it.
            int idInt = Integer.parseInt(id);
            return projectManager.getProjectById(idInt);
        } catch (NumberFormatException nfe) {
            throw new RuntimeException(id + " is not a valid integer", nfe);
        }
    }

    public ProjectData getProjectData() {
        return project;
    }

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }

    public int getNumberOfReviews() {
        return projectManager.countReviewsInProject(getProject());
    }

    @Override
    public List getProjectList() {
        // Built once and cached: every project except the current one, matched by key, so the
        // current project is never listed.
        if (projects == null) {
            projects = new ArrayList<Project>();
            for (Project p : projectManager.getAllProjects()) {
                if (!p.getKey().equals(getProject().getKey())) {
                    projects.add(p);
                }
            }
        }
        return projects;
    }

    public void setDeleteAction(String deleteAction) {
        this.deleteAction = deleteAction;
    }

    public void setMoveToProjectId(String moveToProjectId) {
        this.moveToProjectId = moveToProjectId;
    }
}
