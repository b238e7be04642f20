/*
 * Answers which reviews include a given revision. The first lookup for a path loads the
 * review/revision pairs for every revision of that path in one query. The pairs are cached in
 * reviewMap for the life of the instance, so later lookups on the same path never query again.
 */
package com.evbevex.crucible.util;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FileRevisionToReviewMapper {
    private final Source source;
    /**
     * A path is marked here before its query runs, so one instance never queries the same path
     * twice.
     */
    private final Set<String> filesAlreadySearched = new HashSet<String>();
    /**
     * Maps each revision key to its reviews, without duplicates and in the order the query
     * returned them.
     */
    private final HashMap<RevInfoKey, Set<Review>> reviewMap = new HashMap<RevInfoKey, Set<Review>>();

    public FileRevisionToReviewMapper(Source source) {
        this.source = source;
    }

    /**
     * Returns a new empty set, never null, for a revision with no reviews. For a known revision it
     * returns the cached set itself.
     */
    public Collection<Review> findReviewsForRevision(RevInfoKey rk) {
        doSearch(rk);
        Set<Review> result = reviewMap.get(rk);
        return result != null ? result : new HashSet<Review>();
    }

    private void doSearch(RevInfoKey rk) {
        String path = rk.getPath().getPath();
        if (filesAlreadySearched.contains(path)) {
            // we've already searched for all revisions for this file.
            return;
        } else {
            filesAlreadySearched.add(path);
            List<Object[]> rs = FileRevisionManager.getReviewsAndRevisionsForPath(source, path);
            for (Object[] row : rs) {
                Review review = (Review) row[0];
                CrucibleRevision cruRev = (CrucibleRevision) row[1];
                Set<Review> reviews = reviewMap.get(cruRev.getRevInfoKey());
                if (reviews == null) {
                    reviews = new LinkedHashSet<Review>();
                    reviewMap.put(cruRev.getRevInfoKey(), reviews);
                }
                reviews.add(review);
            }
        }
    }
}
