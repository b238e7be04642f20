/*
 * Wraps a patch for display, naming its source by patch id and comparing the revisions the patch
 * produces with the review's file revisions. The patch revisions and the review files are each
 * fetched once and then reused; the all/some checks build on those cached lists.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.fisheye.logging.Logs;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class PatchDO {
    private Patch patch;
    private List<CrucibleRevision> filesInReview;
    private List<CrucibleRevision> diffRevisions;

    public PatchDO(Patch patch) {
        this.patch = patch;
    }

    /**
     * Example: a patch with id 42 gives "PATCH:42".
     */
    public String getSourceName() {
        return "PATCH:" + patch.getId();
    }

    public Integer getPatchId() {
        return patch.getId();
    }

    public List<CrucibleRevision> getDiffRevisions() {
        // Built once. If an IOException stops the loop, the list so far is returned but not kept;
        // the next call builds it again.
        if (diffRevisions == null) {
            List<CrucibleRevision> revisions = new LinkedList<CrucibleRevision>();
            try {
                // Each element is cast to DiffRevisionsInfo, so any other element type throws
                // ClassCastException, which is not caught here.
                for (Object o : patch.getDiffRevisions()) {
                    DiffRevisionsInfo dri = (DiffRevisionsInfo)o;
                    revisions.add(patch.getFileRevisionFromDRI(dri));
                }
                diffRevisions = revisions;

            } catch (IOException e) {
                Logs.APP_LOG.error("Problem getting patch information.", e);
                return revisions;
            }
        }
        return diffRevisions;
    }

    /**
     * Fetched from the review once and then reused by both checks.
     */
    private List<CrucibleRevision> getFilesInReview() {
        if (filesInReview == null)
            filesInReview = patch.getReview().getAllReviewFileRevisions();
        return filesInReview;
    }

    /**
     * Requires a non-empty review file list, non-null patch file revisions, and every diff
     * revision to be among the review files.
     */
    public boolean isAllItemsInReview() {
        return (getFilesInReview().size() != 0 && patch.getFileRevisions() != null && getFilesInReview().containsAll(getDiffRevisions()) && diffRevisions != null);
    }

    /**
     * False when every item is already in the review; otherwise true as soon as one review file is
     * among the patch's file revisions, which are not the diff revisions used by
     * isAllItemsInReview.
     */
    public boolean isSomeItemsInReview() {
        List<CrucibleRevision> filesInReview = getFilesInReview();
        boolean res = false;
        if (!isAllItemsInReview() && patch.getFileRevisions()!=null) {
            for (Object o : filesInReview) {
                if (patch.getFileRevisions().contains(o)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
