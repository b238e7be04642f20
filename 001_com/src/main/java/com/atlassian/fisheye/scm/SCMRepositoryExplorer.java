/*
 * Lists one directory of a plugin-backed repository as entries a browser can display. Each
 * getFiles call asks the repository's directory browser for the file summaries under the path,
 * acting as the source's principal. It turns each summary into an explorer entry: the source
 * builds a minimal revision from the head revision and, when the summary carries history, a
 * history explorer. The directory tree is built on first request and then reused. Hiding deleted
 * files follows the user's cookie preference, while the deleted count is fixed at zero.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.FileSummary;
import com.atlassian.crucible.scm.HasDirectoryBrowser;
import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.CookiePreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * RepositoryExplorer implementation of SCMSource.
 *
 */
public class SCMRepositoryExplorer implements RepositoryExplorer {
    private final SCMSource source;
    private final Path path;
    private final CookiePreferences userPreferences;
    private final HasDirectoryBrowser repository;

    /**
     * Stays null until getDirTree first runs; after that the same tree is returned for the life of
     * this explorer.
     */
    private SCMDirTree dirTree;

    public SCMRepositoryExplorer(final SCMSource source, final Path path, final CookiePreferences userPreferences, final HasDirectoryBrowser repository) {
        this.source = source;
        this.path = path;
        this.userPreferences = userPreferences;
        this.repository = repository;
    }

    public DirTree getDirTree() {
        if (dirTree == null) {
            dirTree = new SCMDirTree(source.getPrincipal(), path, repository);
        }
        return dirTree;
    }

    public int getDeletedFilesCount() {
        return 0;
    }

    public boolean isHideDeletedFiles() {
        return userPreferences.isHideDeletedFiles();
    }

    /**
     * Builds a new list on every call, in the order listFiles returns; an empty directory gives an
     * empty list.
     */
    public List<FileExplorerInfo> getFiles() throws DbException {
        final List<FileExplorerInfo> files = new ArrayList<FileExplorerInfo>();
        for (FileSummary f : repository.getDirectoryBrowser().listFiles(source.getPrincipal(), path.getPath())) {
            files.add(makeFileExplorer(f));
        }
        return files;
    }

    private SCMFileExplorerInfo makeFileExplorer(final FileSummary f) {
        final RevisionKey headRev = f.getHeadRevision();
        final CrucibleRevision cruRev = source.makeMinimalRevision(headRev, f.getHeadMaybeDetail());

        SCMFileHistoryExplorer history = null;
        // When a summary has no history, the entry is built with a null history explorer.
        if (f.getMaybeHistory() != null) {
            history = source.makeFileHistoryExplorer(f.getMaybeHistory());
        }

        return new SCMFileExplorerInfo(cruRev, source, f, history);
    }
}
