/*
 * Converts between the review model and the data objects handed to callers. Model review states
 * map onto ReviewData.State, and a Review is flattened into one ReviewData. Users convert both
 * ways. The reverse direction looks each user name up through CrucibleUserManager and drops any
 * name it cannot find.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.UserData;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.State;
import com.evbevex.crucible.model.managers.CrucibleUserManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Utils {

    /**
     * A null state, a null state type, and any type outside the seven listed all become UNKNOWN
     * instead of failing.
     */
    public static ReviewData.State modelStateToDataState(State state) {
        if (state == null || state.getStateType() == null) {
            return ReviewData.State.UNKNOWN;
        }
        switch (state.getStateType()) {
            case DRAFT_STATE:
                return ReviewData.State.DRAFT;
            case APPROVAL_STATE:
                return ReviewData.State.APPROVAL;
            case REVIEW_STATE:
                return ReviewData.State.REVIEW;
            case SUMMARIZE_STATE:
                return ReviewData.State.SUMMARIZE;
            case CLOSED_STATE:
                return ReviewData.State.CLOSED;
            case DEAD_STATE:
                return ReviewData.State.DEAD;
            case REJECTED_STATE:
                return ReviewData.State.REJECTED;
            default:
                return ReviewData.State.UNKNOWN;
        }
    }

    /**
     * The project key is read with no null check, so a review without a project throws
     * NullPointerException. A null metrics version becomes 0. A null author, moderator or creator
     * stays null in the result.
     */
    public static ReviewData buildReviewData(Review review) {
        return new ReviewData(review.getProject().getKey(), review.getName(), review.getDescription(),
                crucibleUserToUserData(review.getAuthor()), crucibleUserToUserData(review.getModerator()),
                crucibleUserToUserData(review.getCreator()), new PermId<ReviewData>(review.getPermaId()),
                review.getSummary(), modelStateToDataState(review.getState()), review.isAllowReviewerToJoin(),
                review.getMetricsVersion() == null ? 0 : review.getMetricsVersion(), review.getCreateDate(),
                review.getClosedDate());
    }

    public static UserData crucibleUserToUserData(CrucibleUser user) {
        return user == null ? null : new UserData(user.getUserName(), user.getDisplayName());
    }

    /**
     * A null collection gives an empty set. A null user inside the collection becomes a single
     * null entry, because crucibleUserToUserData returns null for it and HashSet accepts null.
     */
    public static Set<UserData> crucibleUsersToUserDataSet(Collection<CrucibleUser> users) {
        final Set<UserData> result = new HashSet<UserData>();
        if (users != null) {
            for (CrucibleUser user : users) {
                result.add(crucibleUserToUserData(user));
            }
        }
        return result;
    }

    public static CrucibleUser getUserByName(String userName) {
        return CrucibleUserManager.getUserByName(userName);
    }

    /**
     * Names the manager cannot resolve are skipped without error, so the result can hold fewer
     * users than the input. A null collection gives an empty set.
     */
    public static Set<CrucibleUser> userDataCollectionToCrucibleUserSet(Collection<UserData> users) {
        final Set<CrucibleUser> result = new HashSet<CrucibleUser>();
        if (users != null) {
            for (UserData user : users) {
                final CrucibleUser cu = getUserByName(user.getUserName());
                if (cu != null) {
                    result.add(cu);
                }
            }
        }
        return result;
    }
}
