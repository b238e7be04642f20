/*
 * Immutable holder for a single directory path returned by DirectoryBrowser.
 */
package com.atlassian.crucible.scm;

public class DirectorySummary {
    private final String path;

    public DirectorySummary(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
