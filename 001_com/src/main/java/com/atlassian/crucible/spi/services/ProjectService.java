/*
 * Supplies every project as a list of ProjectData.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.data.ProjectData;

import java.util.List;

public interface ProjectService {
    List<ProjectData> getAllProjects();
}
