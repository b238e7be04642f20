/*
 * Answers a repository listing's per-file questions from a file summary and that file's latest
 * revision, without reading Fisheye's own data. The path, deletion state, id and branch come from
 * the Crucible revision, and the latest revision key comes from the summary's head revision. The
 * history explorer is the one passed in, returned for any wayback spec. Fisheye links and branch
 * explanations are switched off.
 */
package com.atlassian.fisheye.scm;

import com.atlassian.crucible.scm.FileSummary;
import com.atlassian.crucible.scm.RevisionKey;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.web.WaybackSpec;

/**
 * Small replacement of the Fisheye HierarhicalFileDO replacement.
 * This implementation is for SCM-backed repository - access data via abstraction layer instead of accessing Fisheye.
 *
 */
public class SCMFileExplorerInfo implements FileExplorerInfo
{
    private final Source source;
    private final FileSummary fileSummary;
    private final CrucibleRevision latestRevisionCrucibleRevision;
    private final SCMFileHistoryExplorer fileHistory;


    public SCMFileExplorerInfo(CrucibleRevision latestRevisionCrucibleRevision, Source source, FileSummary fileSummary, SCMFileHistoryExplorer fileHistory)
    {
        this.latestRevisionCrucibleRevision = latestRevisionCrucibleRevision;
        this.source = source;
        this.fileSummary = fileSummary;
        this.fileHistory = fileHistory;
    }

    public Path getPath()
    {
        // The path comes from the revision, not from the summary.
        return latestRevisionCrucibleRevision.getFePath();
    }

    public Source getSource()
    {
        return source;
    }

    public RevisionKey getLatestRevision()
    {
        return fileSummary.getHeadRevision();
    }

    public boolean isLatestBranchNeedsExplaining()
    {
        return false;
    }

    public boolean isLatestRevisionDead()
    {
        Boolean d = latestRevisionCrucibleRevision.isDeletion();
        // A null deletion flag counts as not deleted.
        return d == null ? false : d;
    }

    public int getLatestRevisionCrucibleId()
    {
        return latestRevisionCrucibleRevision.getId();
    }

    public String getLatestRevisionBranch()
    {
        // Read from the revision's detail named branch.
        return latestRevisionCrucibleRevision.getDetail("branch");
    }

    public boolean isShowFisheyeLinks()
    {
        return false;
    }

    public FileHistoryExplorer getImmediateFileHistoryExplorer(WaybackSpec wbSpec)
    {
        // The wayback spec is ignored, and the same explorer is returned for every spec.
        return fileHistory;
    }
}
