package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.Project;

import java.util.List;

/**
 * Manages Projects in Crucible.  Provides interface for CRUD operations relating to Project entities
 */
public interface ProjectManager {

    /**
     * Query all the Projects in the database.
     *
     *
     * @return The list of projects
     */
    public List<Project> getAllProjects();

    /**
     * Finds a project by its id.
     *
     *
     * @param id The project id
     * @return The Project
     */
    public Project getProjectById(int id);

    /**
     * Deletes a Project from the database.
     *
     *
     * @param project The project to be deleted.
     * @return true if the project was deleted
     */
    public boolean deleteProject(Project project);

    /**
     * Creates a new Project.
     *
     *
     * @param key The project's key
     * @param name The name
     * @return the new project instance
     */
    public Project createProject(String key, String name);

    /**
     * Finds a project by the key string.
     *
     *
     * @param key The project Key
     * @return The project
     */
    public Project getProjectByKey(String key);

    /**
     * Gets the project deemed as the default
     *
     *
     * @return The default project
     */
    public Project getDefaultProject();

    /**
     * Gets the next unused sequential number
     *
     *
     * @param project The project
     * @return The free number
     */
    public int getNextSeqNo(Project project);

    /**
     * Change the key of the project.
     *
     *
     * @param key The new key.
     * @param project The project
     */
    public void changeProjectKey(Project project, String key);

    /**
     * @return list of keys for all projects
     */
    List<String> getAllProjectKeys();

    /**
     * move all reviews from source project to target project.
     *
     *
     * @param source Where you want to move from
     * @param target Where you want to move to
     */
    public void moveAllReviews(Project source, Project target);

    /**
     * Deletes all the reviews associated to project.
     *
     *
     * @param target The project to delete all its reviews
     */
    void deleteAllReviews(Project target);

    /**
     * How many reviews are in this project?
     *
     *
     * @param project The project that is to be checked
     * @return Count of reviews
     */
    public int countReviewsInProject(Project project);
}
