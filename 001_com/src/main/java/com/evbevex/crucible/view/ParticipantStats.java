/*
 * Counts, for one review, the published comments each participant has made, over both the review's
 * comments and its revision-comment comments. Each call builds a new map.
 */
package com.evbevex.crucible.view;

import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The number of published comments each participant of a review has made.
 */
public class ParticipantStats {
    private final Review review;

    public ParticipantStats(Review review) {
        this.review = review;
    }

    public HashMap getParticipantStats() {
        HashMap<CrucibleUser, Integer> stats = new HashMap<CrucibleUser, Integer>();
        for (ReviewParticipant p : review.getParticipants()) {
            // Seeding every participant with 0 keeps people without comments in the result, and
            // the keys decide whose comments are counted.
            stats.put(p.getUser(), 0);
        }
        List<Comment> comments = new ArrayList<Comment>(review.getComments());
        comments.addAll(review.getRevisionCommentComments());
        for (Comment c : comments) {
            // Drafts, deleted comments and comments by non-participants are skipped; e.g. a
            // participant with two published comments and one draft maps to 2.
            if (!c.isDraft() && !c.isDeleted() && stats.containsKey(c.getUser())) {
                stats.put(c.getUser(), stats.get(c.getUser()) + 1);
            }
        }
        return stats;
    }
}
