package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.ReviewParticipant;

/**
 * Finds, creates and deletes the participants of a review.
 */
public class ParticipantManager {

    public static ReviewParticipant getByUser(Review review, CrucibleUser user) {
        if (user == null) {
            return null;
        }
        for (ReviewParticipant p : review.getParticipants()) {
            if (user.equals(p.getUser())) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the user's existing participant, or saves a new one without any role.
     */
    public static ReviewParticipant createParticipant(Review review, CrucibleUser user) {
        ReviewParticipant p = getByUser(review, user);
        if (p == null) {
            p = new ReviewParticipant();
            p.setReview(review);
            p.setUser(user);
            HibernateUtil.currentSession().save(p);
        }
        return p;
    }

    /**
     * Flushed at once, so a new participant of the same user (the review/user pair is unique) can
     * be inserted in the same session.
     */
    public static void deleteParticipant(ReviewParticipant p) {
        HibernateUtil.currentSession().delete(p);
        HibernateUtil.currentSession().flush();
    }
}
