/*
 * Per-file view for a repository listing. It gives the path, the owning source, the latest
 * revision with its branch, deletion state and Crucible id, whether to show Fisheye links, and a
 * history explorer for a given wayback spec.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.WaybackSpec;

public interface FileExplorerInfo
{
    Path getPath();

    Source getSource();

    RevisionKey getLatestRevision();

    boolean isLatestBranchNeedsExplaining();

    boolean isLatestRevisionDead();

    int getLatestRevisionCrucibleId();    

    String getLatestRevisionBranch();

    boolean isShowFisheyeLinks();

    FileHistoryExplorer getImmediateFileHistoryExplorer(WaybackSpec wbSpec);
}
