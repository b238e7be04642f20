/*
 * Adapts a fisheye changelog explorer to the ChangelogExplorer interface, adding review membership
 * to each file revision. The range setters, computeData and the paging getters pass straight to
 * the delegate. getChangesets takes the delegate's changesets and converts each one, in order,
 * into a ChangeSetDO whose items are built through the content manager and checked against the
 * review's current file revisions.
 */
package com.evbevex.crucible.explorers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.web.FisheyeChangelogExplorer;

import java.util.ArrayList;
import java.util.List;

/**
 * This wraps the fisheye version to add the necessary crucible info
 */
public class RepositoryChangelogExplorer implements ChangelogExplorer {
    /**
     * Upper bound on items built per changeset; revisions past it are skipped and the result is
     * flagged as truncated.
     */
    private static final int TRUNCATE_CHANGESET_SIZE = 100;
    private final RepositorySource source;
    private final FisheyeChangelogExplorer delegate;
    private final Review review;

    private final ContentManager contentManager;

    public RepositoryChangelogExplorer(RepositorySource source, FisheyeChangelogExplorer delegate, Review review, ContentManager contentManager) {
        this.source = source;
        this.delegate = delegate;
        this.review = review;
        this.contentManager = contentManager;
    }

    public List<ChangeSetDO> getChangesets() throws DbException {
        List<ChangeSetDO> changeSetDOs = new ArrayList<ChangeSetDO>();
        // Each changeset goes through buildChangeSetDO, so a DbException there stops the whole
        // list.
        for (ChangeSet cs : delegate.getChangesets()) {
            changeSetDOs.add(buildChangeSetDO(cs));
        }
        return changeSetDOs;
    }

    /**
     * Converts a fisheye changeset into a ChangeSetDO, marking which of its
     * revisions are already in the review.
     *
     * @param changeSet
     * @return the ChangeSetDO for the changeset
     */
    private ChangeSetDO buildChangeSetDO(ChangeSet changeSet) throws DbException {
        //truncate if it is too big
        int itemCount = changeSet.getRevisionInfosCount();
        boolean truncated = false;
        List<ChangeSetItemDO> items = new ArrayList<ChangeSetItemDO>();

        // Fetched once per changeset so every item is matched against the same review state.
        List<CrucibleRevision> CruRevsInReview = review.getFileRevisions();
        for (int i = 0; i < itemCount; i++) {
            // Checked before any revision is fetched, so at most 100 items are built; for a
            // changeset of 150 revisions the loop stops at i = 100.
            if (i >= TRUNCATE_CHANGESET_SIZE) {
                truncated = true;
                break;
            }

            FileRevision fr = changeSet.getRevisionInfo(i);

            // Each fisheye file revision is turned into a crucible revision by name of this
            // source, which is what the review list holds.
            CrucibleRevision cruRev = contentManager.makeCrucibleRevision(source.getName(), source.getFileRevisionInfo(fr));

            // Membership uses List.contains, so the match depends on how CrucibleRevision defines
            // equality.
            items.add(new ChangeSetItemDO(cruRev, CruRevsInReview.contains(cruRev)));
        }

        // itemCount is passed as the total even when truncated, e.g. 150 with 100 items; fisheye
        // links are always shown for repository changesets.
        return new ChangeSetDO(items, truncated, itemCount, changeSet.getId(), changeSet.getAuthor(), changeSet.getComment(),
                changeSet.getDateValue(), true);
    }

    /**
     * This and the remaining methods forward unchanged to the delegate.
     */
    public String getNextInPast() {
        return delegate.getNextInPast();
    }

    public String getNextInFuture() {
        return delegate.getNextInFuture();
    }

    public boolean isNextInFutureIsInc() {
        return delegate.isNextInFutureIsInc();
    }

    public boolean isNextInPastIsInc() {
        return delegate.isNextInPastIsInc();
    }

    public void computeData(int perPage) throws DbException {
        delegate.computeData(perPage);
    }

    public void setFromChangeSetId(String str) {
        delegate.setFromChangeSetId(str);
    }

    public void setFromChangeSetIdInc(boolean val) {
        delegate.setFromChangeSetIdInc(val);
    }

    public void setToChangeSetId(String str) {
        delegate.setToChangeSetId(str);
    }

    public void setToChangeSetIdInc(boolean val) {
        delegate.setToChangeSetIdInc(val);
    }
}
