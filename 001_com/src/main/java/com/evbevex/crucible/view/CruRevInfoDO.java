/*
 * Looks up a named source and, when it is available, resolves a lazily loaded revision for the
 * path and revision and records whether the review's file revisions contain it. With an
 * unavailable source, cruRev stays null and inThisReview stays false.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;

public class CruRevInfoDO {

    private CrucibleRevision cruRev;
    private boolean inThisReview = false;

    public CruRevInfoDO(Review review, String sourceName, String path, String revision, ContentManager contentManager) {
        Source s = CrucibleFilter.getSource(sourceName);

        if (s.isAvailable()) {
            this.cruRev = contentManager.getLazyCrucibleRevision(s, path, revision);
            // The membership test relies on the equals method of CrucibleRevision.
            inThisReview = review.getFileRevisions().contains(cruRev);
        }
    }

    public CrucibleRevision getCruRev() {
        return cruRev;
    }

    public boolean isInThisReview() {
        return inThisReview;
    }
}
