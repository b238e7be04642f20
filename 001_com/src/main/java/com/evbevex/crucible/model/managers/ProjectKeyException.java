package com.evbevex.crucible.model.managers;

/**
 * Thrown when a project key is already taken by another project.
 */
public class ProjectKeyException extends Exception {
    public ProjectKeyException() {
        super("Project key already in use");
    }
}
