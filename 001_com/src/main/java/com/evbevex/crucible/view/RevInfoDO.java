/*
 * Builds, for one file path, the revision history shown beside a review: an ordered map from
 * branch name to annotations, each annotation holding a revision, whether it belongs to the given
 * review, and the reviews that reference it. All the work runs in the constructor, so the getters
 * only read state that is already computed. With a FileHistoryExplorer every branch's revisions
 * are annotated; without one, a single annotation for the latest revision id is stored under the
 * empty-string branch. While annotating, each revision found in the review becomes the selected
 * revision, and if none matches, the review's extra infos for this path supply one.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.FileRevisionToReviewMapper;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;
import com.evbevex.fisheye.util.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bundles the contents of a revInfo so it can be displayed
 */
public class RevInfoDO {
    private final Review review;
    private final Source source;
    private final Path path;
    /**
     * Only read on the brief-history path, when no FileHistoryExplorer is supplied.
     */
    private final int latestCrucibleRevisionId;
    private FileHistoryExplorer fileHistoryExplorer;
    /**
     * Set as a side effect of currentlySelected or findMissingSelectedRevision; when several
     * history revisions are in the review, the last one visited wins.
     */
    private CrucibleRevision selectedRev;
    private boolean inThisReview = false;
    /**
     * Revisions of the review whose source name matches this source; membership here is what makes
     * a history revision count as selected.
     */
    private Set<CrucibleRevision> cruRevsInReview = new HashSet<CrucibleRevision>();

    /**
     * Keys keep insertion order from the LinkedHashMap-backed MultiMap; the map stays empty when
     * the source is unavailable or annotation throws.
     */
    private Map<String, List<RepositorySource.AncestorAnnotationDO>> branchMap = Collections.emptyMap();
    private ContentManager contentManager;
    /**
     * Becomes true only when annotateFileHistory runs with a non-null explorer.
     */
    private boolean fileHistoryImmediatelyAvailable = false;

    public RevInfoDO(Review review, Source source, Path path, int latestCrucibleRevisionId, FileHistoryExplorer fileHistoryExplorer, ContentManager contentManager) {
        this.review = review;
        this.fileHistoryExplorer = fileHistoryExplorer;
        this.path = path;
        this.latestCrucibleRevisionId = latestCrucibleRevisionId;
        this.contentManager = contentManager;
        // When the source is unavailable, source stays null and no revisions are processed, so
        // branchMap remains empty and selectedRev stays null.
        if (source.isAvailable()) {
            this.source = source;
            // Must follow the assignment of this.source, because processing compares each
            // revision's source name against source.getName().
            processFileRevisions(review);
        } else {
            this.source = null;
            Logs.APP_LOG.error(source.getReason());
        }
    }

    public boolean isFileHistoryImmediatelyAvailable() {
        return fileHistoryImmediatelyAvailable;
    }

    /**
     * Filters the review's revisions to this source first, since currentlySelected depends on that
     * set, then builds the branch map.
     */
    private void processFileRevisions(Review review) {
        List<CrucibleRevision> cruFrsInReview = review.getFileRevisions();
        for (CrucibleRevision fr : cruFrsInReview) {
            if (fr.getSourceName().equals(source.getName())) {
                cruRevsInReview.add(fr);
            }
        }

        try {
            branchMap = annotateFileHistory();
        } catch (Exception e) {
            Logs.APP_LOG.error("Problem getting previous revisions", e);
            branchMap = Collections.emptyMap();
        }
    }

    public boolean isInThisReview() {
        return inThisReview;
    }

    public CrucibleRevision getSelectedRev() {
        return selectedRev;
    }

    public Map<String, List<RepositorySource.AncestorAnnotationDO>> getBranchMap() {
        return branchMap;
    }

    public Collection getBranches() {
        return branchMap.keySet();
    }

    /**
     * Walks each branch's revisions in explorer order, wrapping each in a lazily loaded
     * CrucibleRevision and attaching the reviews found for it.
     */
    private Map<String, List<RepositorySource.AncestorAnnotationDO>> annotateFileHistory() throws SourceException {
        if (fileHistoryExplorer == null)
            return annotateBriefHistory();

        // Set before any history is fetched, so it stays true even if a later step throws.
        fileHistoryImmediatelyAvailable = true;
        List<String> branches = fileHistoryExplorer.getBranchNames();

        final FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        MultiMap<String, RepositorySource.AncestorAnnotationDO> result = new MultiMap<>(new LinkedHashMap());

        for (String branch : branches) {
            List<RevInfoKey> revs = fileHistoryExplorer.getInfoMap().get(branch);
            for (RevInfoKey revInfoKey : revs) {
                final CrucibleRevision cruRev = contentManager.getLazyCrucibleRevision(source, revInfoKey);
                Collection<Review> reviews = finder.findReviewsForRevision(revInfoKey);
                // Both branches add one annotation per revision; only the review list differs,
                // empty when no review references the revision.
                if (reviews.isEmpty())
                    result.add(branch, new RepositorySource.AncestorAnnotationDO(cruRev, currentlySelected(cruRev), Collections.<Review>emptyList()));
                else {
                    // attach the reviews associated with this revision
                    result.add(branch, new RepositorySource.AncestorAnnotationDO(cruRev, currentlySelected(cruRev), new ArrayList(reviews)));
                }
            }
        }

        // Runs only when no history revision belonged to the review.
        if (selectedRev == null) {
            // selected rev not set yet, so try harder to find a match
            findMissingSelectedRevision(finder, result);
        }

        return result.map();
    }

    /**
     * Takes the first extra info for this path in the review and marks its revision as selected
     * and in this review, adding it as an extra annotation whatever branch it is on; nothing
     * changes when the list is empty.
     */
    private void findMissingSelectedRevision(FileRevisionToReviewMapper finder, MultiMap<String, RepositorySource.AncestorAnnotationDO> result) {
        // the currently selected rev may not be found in the history, so search the
        // review's file revision extra infos for this path instead
        List<FileRevisionExtraInfo> frxs = FRXManager.getFRExtraInfos(path.getPath(), review);
        if (frxs.size()  > 0) {
            FileRevisionExtraInfo frx = frxs.get(0);
            final CrucibleRevision cruRev = frx.getFileRevision();

            inThisReview = true;
            selectedRev = cruRev;

            // attach the reviews associated with this revision
            String br = cruRev.getDetails().get("branch");
            // A revision with no "branch" detail goes under the empty-string key, the same key the
            // brief history uses.
            if (br == null) br = "";
            result.add(br, new RepositorySource.AncestorAnnotationDO(cruRev, true, new ArrayList(finder.findReviewsForRevision(cruRev.getRevInfoKey()))));
        }
    }

    /**
     * Produces a one-entry map under the empty-string branch from the revision with
     * latestCrucibleRevisionId, built from its number, author and commit date.
     */
    private Map<String, List<RepositorySource.AncestorAnnotationDO>> annotateBriefHistory() {
        MultiMap<String, RepositorySource.AncestorAnnotationDO> result = new MultiMap<>(new LinkedHashMap());
        CrucibleRevision cruRevision = contentManager.getLazyCrucibleRevisionById (latestCrucibleRevisionId);
        FileRevisionToReviewMapper finder = new FileRevisionToReviewMapper(source);
        Collection<Review> reviews = finder.findReviewsForRevision(cruRevision.getRevInfoKey());

        final RepositorySource.AncestorAnnotationDO ann = new RepositorySource.AncestorAnnotationDO(latestCrucibleRevisionId,
                                                                                                    cruRevision.getRevision(),
                                                                                                    cruRevision.getAuthorName(),
                                                                                                    cruRevision.getCommitDate(),
                                                                                                    currentlySelected(cruRevision),
                                                                                                    new ArrayList(reviews));

        result.add("", ann);

        if (selectedRev == null) {
            // selected rev not set yet, so try harder to find a match
            findMissingSelectedRevision(finder, result);
        }


        return result.map();
    }

    /**
     * Returns whether the revision is in this review and, when it is, records it as the selected
     * revision as a side effect.
     */
    private boolean currentlySelected(CrucibleRevision fr) {
        final boolean inThisReview = cruRevsInReview.contains(fr);
        if (inThisReview) {
            this.inThisReview = true;
            selectedRev = fr;
        }
        return inThisReview;
    }
}
