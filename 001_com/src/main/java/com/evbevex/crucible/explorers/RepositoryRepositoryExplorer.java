/*
 * Adapts a fisheye repository explorer, which it creates itself from the engine, path, wayback
 * spec and user preferences, to the RepositoryExplorer interface. Directory tree, deleted-file
 * count and the hide-deleted setting are forwarded as they are. getFiles wraps every fisheye file
 * entry together with a crucible revision made from that file's latest revision.
 */
package com.evbevex.crucible.explorers;

import com.atlassian.fisheye.scm.DirTree;
import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.atlassian.fisheye.scm.RepositoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;

public class RepositoryRepositoryExplorer implements RepositoryExplorer {

    /**
     * Assigned only in the constructor and never replaced.
     */
    private FisheyeRepositoryExplorer fisheyeRepoExplorer;
    private final ContentManager contentManager;
    private final RepositorySource source;

    public RepositoryRepositoryExplorer(
            ContentManager contentManager,
            RepositorySource source,
            RepositoryEngine repoEngine,
            Path lpath,
            WaybackSpec wbSpec,
            CookiePreferences userPreferences) throws DbException {
        this.contentManager = contentManager;
        this.source = source;
        // A DbException from building the fisheye explorer leaves this object unconstructed.
        fisheyeRepoExplorer = new FisheyeRepositoryExplorer(repoEngine, lpath, wbSpec, userPreferences);
    }

    public DirTree getDirTree() {
        return fisheyeRepoExplorer.getDirTree();
    }

    public int getDeletedFilesCount() {
        return fisheyeRepoExplorer.getDeletedFilesCount();
    }

    public boolean isHideDeletedFiles() {
        return fisheyeRepoExplorer.isHideDeletedFiles();
    }

    public List<FileExplorerInfo> getFiles() throws DbException {
        List<FisheyeRepositoryExplorer.FisheyeFileExplorerInfo> files = fisheyeRepoExplorer.getFiles();
        List<FileExplorerInfo> infos = new ArrayList<FileExplorerInfo>();
        for (FisheyeRepositoryExplorer.FisheyeFileExplorerInfo ffei : files) {
            FileRevision latest = ffei.getLatestRevision();
            // One crucible revision is made per listed file, so the cost of getFiles grows with
            // the number of files in the directory.
            CrucibleRevision latestCrucibleRevision = contentManager.makeCrucibleRevision(source.getName(), source.getFileRevisionInfo(latest));

            infos.add(new RepositoryFileExplorerInfo(source, latestCrucibleRevision, ffei));
        }

        // Same length and order as the fisheye file list.
        return infos;
    }

}
