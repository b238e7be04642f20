/*
 * Collects the projects on which the current principal holds the view-review permission, checking
 * each project from the project manager against that project's own permission scheme.
 */
package com.evbevex.crucible.tags;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.fisheye.config.SpringContext;

import java.util.ArrayList;
import java.util.List;

public class ProjectUtil {
    /**
     * Returns a list of projects that are visible to the current user
     */
    public static List<Project> getVisibleProjects() {
        ProjectManager projectManager = (ProjectManager) SpringContext.getComponent("projectManager");
        Principal p = CrucibleFilter.getCurrentPrincipal();
        List<Project> results = new ArrayList<Project>();
        List<Project> all = projectManager.getAllProjects();
        for (Project project : all) {
            // The result keeps the manager's order, and when no project passes it is an empty
            // list, not null.
            if (ReviewUtil.principalCanDoProjectAction(p, "action:viewReview", project)) {
                results.add(project);
            }
        }
        return results;
    }
}
