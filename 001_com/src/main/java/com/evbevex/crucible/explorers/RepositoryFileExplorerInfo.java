/*
 * Presents one repository file to the file explorer by reading path, branch, liveness and latest
 * revision from a fisheye file info, and adding the crucible id of the latest revision supplied by
 * the caller. Its history explorer is obtained from the source using the file's path.
 */
package com.evbevex.crucible.explorers;

import com.atlassian.crucible.scm.RevisionKey;
import com.atlassian.fisheye.scm.FileExplorerInfo;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.FisheyeRepositoryExplorer;
import com.evbevex.fisheye.web.WaybackSpec;

public class RepositoryFileExplorerInfo implements FileExplorerInfo {
    private final RepositorySource source;
    private final FisheyeRepositoryExplorer.FisheyeFileExplorerInfo fisheyeFileExplorerInfo;
    /**
     * Created by the caller for the latest fisheye revision; only its id is read here.
     */
    private CrucibleRevision latestCrucibleRevision;

    public RepositoryFileExplorerInfo(RepositorySource source, CrucibleRevision latestCrucibleRevision, FisheyeRepositoryExplorer.FisheyeFileExplorerInfo fisheyeFileExplorerInfo) {
        this.source = source;
        this.latestCrucibleRevision = latestCrucibleRevision;
        this.fisheyeFileExplorerInfo = fisheyeFileExplorerInfo;
    }

    public Path getPath() {
        return fisheyeFileExplorerInfo.getPath();
    }

    public Source getSource() {
        return source;
    }

    public RevisionKey getLatestRevision() {
        // A new key is built on each call from the latest revision's path string and revision
        // string.
        return new RevisionKey(fisheyeFileExplorerInfo.getLatestRevision().getPath().getPath(), fisheyeFileExplorerInfo.getLatestRevision().getRevision());
    }

    public boolean isLatestBranchNeedsExplaining() {
        return fisheyeFileExplorerInfo.isLatestBranchNeedsExplaining();
    }

    public boolean isLatestRevisionDead() {
        return fisheyeFileExplorerInfo.getLatestRevision().isDead();
    }

    public int getLatestRevisionCrucibleId() {
        // Fails with a NullPointerException if the constructor was given no crucible revision.
        return latestCrucibleRevision.getId();
    }

    public String getLatestRevisionBranch() {
        return fisheyeFileExplorerInfo.getLatestRevision().getBranch();
    }

    /**
     * Fixed to true for files backed by a repository.
     */
    public boolean isShowFisheyeLinks() {
        return true;
    }

    public FileHistoryExplorer getImmediateFileHistoryExplorer(WaybackSpec wb) {
        // Goes through getSource() and getPath(), so the history covers this same file as seen at
        // the given wayback point.
        return getSource().getFileHistoryExplorer(getPath(), wb);
    }
}
