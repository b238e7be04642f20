/*
 * Lists the projects that ProjectUtil reports as visible to the current user. Each one is copied
 * into a ProjectData holding its id, name, key, default repository name, permission scheme id and
 * allow-reviewers-to-join flag, and the list keeps ProjectUtil's order.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.TxTemplate;
import com.atlassian.crucible.spi.data.ProjectData;
import com.atlassian.crucible.spi.services.ProjectService;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.tags.ProjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of ProjectService, listing the projects visible to the current user.
 */
@Component("projectService")
@AvailableToPlugins
public class DefaultProjectService implements ProjectService {
    ProjectManager projectManager;
    TxTemplate txTemplate;

    @Autowired
    public DefaultProjectService(TxTemplate txTemplate, ProjectManager projectManager) {
       this.txTemplate = txTemplate;
       this.projectManager = projectManager;
    }

    public List<ProjectData> getAllProjects()
    {
        List<com.evbevex.crucible.model.Project> projects = ProjectUtil.getVisibleProjects();
        List<ProjectData> projectData = new ArrayList<ProjectData>();
        for (Project p : projects)
        {
            // Ids are converted with intValue to fill ProjectData's int fields; a project whose
            // permission scheme is null would throw NullPointerException here.
            projectData.add(new ProjectData(p.getId().intValue(), p.getName(), p.getKey(), p.getDefaultRepositoryName(),
             p.getPermissionScheme().getId().intValue(), p.isAllowReviewersToJoin()));
        }

        return projectData;
    }

}
