/*
 * Contract for browsing a repository on behalf of a principal: the subdirectories and files under
 * a path, and one file's revision history.
 */
package com.atlassian.crucible.scm;

import com.evbevex.crucible.model.Principal;

import java.util.List;

public interface DirectoryBrowser {
    List<DirectorySummary> listDirectories(Principal principal, String path);

    List<FileSummary> listFiles(Principal principal, String path);

    FileHistory getFileHistory(Principal principal, String path);
}
