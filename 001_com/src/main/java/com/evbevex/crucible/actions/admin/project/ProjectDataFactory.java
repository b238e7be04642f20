/*
 * Spring component that turns a Project into ProjectData and writes edited ProjectData back onto
 * the stored project found by its id. updateProject validates the id and the key before changing
 * anything. It then copies every setting, converting users back from UserData and the scheme from
 * its name.
 */
package com.evbevex.crucible.actions.admin.project;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.Utils;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.PermissionManager;
import com.evbevex.crucible.model.managers.ProjectKeyException;
import com.evbevex.crucible.model.managers.ProjectManager;

import org.springframework.stereotype.Component;

/**
 * Converts between {@link ProjectData} and {@link com.evbevex.crucible.model.Project}
 */
@Component("projectDataFactory")
public class ProjectDataFactory {

    public ProjectData createFromProject(Project p) {
        return new ProjectData(p);
    }

    public void updateProject(ProjectManager projectManager, ProjectData projectData) throws ProjectKeyException {
        // Ids below 1, including the 0 that ProjectData gives a project with a null id, are
        // rejected before any lookup.
        if (projectData.getId() < 1) {
            throw new IllegalArgumentException("ID must be a positive integer.");
        }

        Project p = projectManager.getProjectById(projectData.getId());

        if (p == null) {
            throw new IllegalArgumentException("Project " + projectData.getId() + " does not exist.");
        }

        // A key change is checked for collisions first: renaming project "ABC" to "XYZ" while
        // another project holds "XYZ" throws ProjectKeyException before any field is changed.
        if (!p.getKey().equals(projectData.getKey())) {
          if (projectManager.getProjectByKey(projectData.getKey()) != null) {
              throw new ProjectKeyException();
          }
          projectManager.changeProjectKey(p, projectData.getKey());
        }

        p.setAllowReviewersToJoin(projectData.isAllowReviewersToJoin());
        p.setStoreRevisions(projectData.isStoreRevisions());
        UserData defaultModerator = projectData.getDefaultModerator();

        // The moderator is resolved again by user name; a null moderator clears the project's
        // default.
        if (defaultModerator != null) {
            p.setDefaultModerator(Utils.getUserByName(defaultModerator.getUserName()));
        } else {
            p.setDefaultModerator(null);
        }

        p.setDefaultRepositoryName(projectData.getDefaultRepositoryName());
        p.setDefaultReviewerUsers(Utils.userDataCollectionToCrucibleUserSet(projectData.getDefaultReviewerUsers()));
        p.setDefaultReviewerGroups(projectData.getDefaultReviewerGroups());

        p.setAllowedReviewerUsers(Utils.userDataCollectionToCrucibleUserSet(projectData.getAllowedReviewerUsers()));
        p.setAllowedReviewerGroups(projectData.getAllowedReviewerGroups());

        // Set again after changeProjectKey; when the key is unchanged this writes the same value.
        p.setKey(projectData.getKey());
        p.setName(projectData.getName());
        // The scheme is looked up by name, so the stored value is whatever findPS returns for that
        // name.
        p.setPermissionScheme(PermissionManager.findPS(projectData.getPermissionSchemeName()));

        p.setSuggestedReviewerConfig(projectData.getSuggestedReviewerConfig());
    }
}
