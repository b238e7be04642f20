package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.SuggestedReviewer;
import com.evbevex.crucible.revision.source.RepositorySource;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.crucible.view.ReviewFilterState;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.Blame;
import com.evbevex.fisheye.rep.FileRevision;
import com.evbevex.fisheye.vis.AnnotationColourer;
import com.evbevex.fisheye.vis.AnnotationColourerFactory;
import com.evbevex.fisheye.vis.LegendValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles logic for finding suggested reviewers.
 */
public class SuggestedReviewerManager {

    /**
     * Given a list of suggested reviewers, this sets the proper review counts.
     *
     *
     * @param existingList The list that will be processed.
     * @return A list of SuggestedReviewers with number of open reviews set for each.
     */
    public static List<SuggestedReviewer> setReviewCount(List<SuggestedReviewer> existingList) {
        // Mutates each element in place and returns the same list instance.
        for (SuggestedReviewer reviewer : existingList) {
            ReviewFilterState filterState = new ReviewFilterState(reviewer.getCrucibleUser(), "toReview", "ReviewQueryAction");
            reviewer.setOpenReviews((int)filterState.countFilteredReviews("toReview"));
        }
        return existingList;
    }

    /**
     * Update the list of suggested reviewers with potential committers from the given revision.
     *
     *
     * @param existingList The list to process
     * @param r The revision that contains all given files   
     * @param review The review in question
     * @param source The source to query
     * @return The new list
     * @throws Exception When there is a problem querying
     */ 
    public static List<SuggestedReviewer> addToSuggestedReviewers(List<SuggestedReviewer> existingList,
                                                                  CrucibleRevision r, Review review, Source source) throws Exception {
        // These lookups run outside the try block. A non-RepositorySource source or a failed
        // revision lookup propagates to the caller instead of skipping the revision.
        final FileRevision fr = ((RepositorySource)source).getRepoEngine().getRevisionCache().getFileRevision(r.getRevInfoKey());
        // Keyed by user, so a committer already suggested gains this file rather than a duplicate
        // entry.
        final Map<CrucibleUser, SuggestedReviewer> returnMap = new HashMap<CrucibleUser, SuggestedReviewer>();
        for (SuggestedReviewer suggested : existingList) {
            returnMap.put(suggested.getCrucibleUser(), suggested);
        }

        // getBlame may fail; the revision is then skipped
        try {
            // Any failure from here on is logged at debug level. Suggestions gathered from earlier
            // revisions are returned unchanged.
            Blame blame = source.getBlame(r, 0);
            AnnotationColourer colourer = AnnotationColourerFactory.create(blame, "blame");
            List<LegendValue> legend = colourer.getLegend();
            for (LegendValue value : legend ) {
                CrucibleUser user = CrucibleUserManager.getUserByName(value.getName());
                if (user == null) {
                    Logs.APP_LOG.debug("Suggest Reviewers: cant find user: " + value.getName());
                    continue;
                }
                boolean add = true;
                //don't add if user is moderator or author
                if (!review.getModerator().equals(user) && !review.getAuthor().equals(user)) {
                    //don't add existing reviewers
                    if (!review.getReviewers().contains(user)) {
                        if (ReviewUtil.isAllowedParticipant(review, user)) {
                            SuggestedReviewer suggested = returnMap.get(user);
                            if (suggested != null) {
                                add = false;
                                suggested.addFile(fr, value.getLinesOfCode());
                            }
                            if (add) {
                                suggested = new SuggestedReviewer(user);
                                suggested.addFile(fr, value.getLinesOfCode());
                                returnMap.put(user, suggested);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logs.APP_LOG.debug("Suggest Reviewers: cant get blame data for '" + r.getPath() + "' - ignoring.");
        }

        // Built from a HashMap, so the order is unspecified. Callers sort with
        // SuggestedReviewerComparator.
        return new ArrayList<SuggestedReviewer>(returnMap.values());
    }

    public static class SuggestedReviewerComparator implements Comparator<SuggestedReviewer> {
        private final int locWeight;
        private final int openWeight;
        private final int totalLOC;

        public SuggestedReviewerComparator(int totalLOC, int locWeight, int openWeight) {
            // A zero total becomes 1, which keeps the percentages finite when no lines were
            // counted.
            this.totalLOC = totalLOC == 0 ? 1 : totalLOC;
            this.locWeight = locWeight;
            this.openWeight = openWeight;
        }

        /**
         * Compares and returns the importance of the two given SuggestedReviewer objects, based on number of open reviews and line of code percentage.
         *
         *
         * @param s1 Suggested reviewer #1 to compare
         * @param s2 Other reviewer in the comparison
         * @return negative if s1 ranks higher; 0 if equivalent; positive if s2 ranks higher.
         */
        public int compare(SuggestedReviewer s1, SuggestedReviewer s2) {
            // The score is (LOC percent)² × locWeight − openReviews² × openWeight, and higher
            // scores sort first. For example, with totalLOC 200, loc 50, 3 open reviews, locWeight
            // 1 and openWeight 10: 25² × 1 − 3² × 10 = 625 − 90 = 535.
            final double s1Value = ((double)(100 * s1.getLoc()) / this.totalLOC) * ((double)(100 * s1.getLoc()) / this.totalLOC) * locWeight - (s1.getOpenReviews() * s1.getOpenReviews() * openWeight);
            final double s2Value = ((double)(100 * s2.getLoc()) / this.totalLOC) * ((double)(100 * s2.getLoc()) / this.totalLOC) * locWeight - (s2.getOpenReviews() * s2.getOpenReviews() * openWeight);
            // The scores are compared directly, so scores less than 1 apart still order correctly.
            return Double.compare(s2Value, s1Value);
        }
    }

    
}
