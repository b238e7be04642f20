package com.evbevex.crucible.actions.admin.project;

import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.crucible.model.managers.ReviewManager;

import org.apache.commons.lang.StringUtils;

/**
 * Saves the project form: without an id it creates a project with the key and name, with the id of
 * a project it saves the edited project. The key must be free and make review ids (KEY-12).
 */
public class SaveProjectAction extends AbstractProjectFormAction {
    private ProjectData projectData = new ProjectData();
    private ProjectDataFactory projectDataFactory;

    public void setProjectDataFactory(ProjectDataFactory projectDataFactory) {
        this.projectDataFactory = projectDataFactory;
    }

    /**
     * The form's fields are set on the project's own data, so the fields it leaves out keep their
     * values.
     */
    public void setId(int id) {
        projectData = projectDataFactory.createFromProject(projectManager.getProjectById(id));
    }

    public ProjectData getProjectData() {
        return projectData;
    }

    public String execute() throws Exception {
        String key = projectData.getKey();
        if (key == null || !key.matches(ReviewManager.PERMAID_KEY_PATTERN)) {
            addFieldError("projectData.key", "A key of letters, digits and dashes is needed.");
        }
        if (StringUtils.isBlank(projectData.getName())) {
            addFieldError("projectData.name", "A name is needed.");
        }
        if (hasErrors()) {
            return INPUT;
        }
        try {
            beginTx();
            if (projectData.getId() == 0) {
                if (projectManager.getProjectByKey(key) != null) {
                    throw new ProjectKeyException();
                }
                projectManager.createProject(projectData.getName(), key);
            } else {
                projectDataFactory.updateProject(projectManager, projectData);
            }
            commitTx();
            return "list";
        } catch (ProjectKeyException e) {
            addFieldError("projectData.key", e.getMessage());
            return INPUT;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
