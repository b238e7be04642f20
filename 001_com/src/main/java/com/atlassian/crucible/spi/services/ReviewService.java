/*
 * Review operations: listing and filtering reviews; creating them from plain data, patches,
 * changesets or files; managing reviewers, items and comments; and moving reviews through their
 * workflow. Reviews, review items and comments are addressed by PermId values typed with their
 * data class, so a review id cannot be passed where an item or comment id is expected. The nested
 * Action enum pairs each of its fifteen workflow actions with an action string.
 */
package com.atlassian.crucible.spi.services;

import com.atlassian.crucible.spi.PermId;
import com.atlassian.crucible.spi.data.ActionData;
import com.atlassian.crucible.spi.data.ChangesetData;
import com.atlassian.crucible.spi.data.CommentData;
import com.atlassian.crucible.spi.data.CustomFieldDefData;
import com.atlassian.crucible.spi.data.CustomFilterData;
import com.atlassian.crucible.spi.data.FisheyeReviewItemData;
import com.atlassian.crucible.spi.data.GeneralCommentData;
import com.atlassian.crucible.spi.data.ReviewData;
import com.atlassian.crucible.spi.data.ReviewItemData;
import com.atlassian.crucible.spi.data.ReviewerData;
import com.atlassian.crucible.spi.data.VersionInfo;
import com.atlassian.crucible.spi.data.VersionedLineCommentData;

import java.util.List;

public interface ReviewService {

    /**
     * Every constant carries a distinct string starting with "action:", and getByActionString
     * matches against it exactly.
     */
    enum Action {
        VIEW("action:viewReview"),
        CREATE("action:createReview"),
        COMMENT("action:commentOnReview"),
        MODIFY_FILES("action:modifyReviewFiles"),
        SUBMIT("action:submitReview"),
        APPROVE("action:approveReview"),
        REJECT("action:rejectReview"),
        SUMMARIZE("action:summarizeReview"),
        CLOSE("action:closeReview"),
        REOPEN("action:reopenReview"),
        RECOVER("action:recoverReview"),
        ABANDON("action:abandonReview"),
        DELETE("action:deleteReview"),
        COMPLETE("action:completeReview"),
        UNCOMPLETE("action:uncompleteReview");

        private final String actionString;

        Action(String actionString) {
            this.actionString = actionString;
        }

        public String getActionString() {
            return actionString;
        }

        /**
         * Linear scan over values() with a case-sensitive exact match. An unknown string, or null,
         * returns null rather than throwing, so callers must check the result.
         */
        public static Action getByActionString(String actionString) {
            for (Action a : values()) {
                if (a.actionString.equals(actionString)) {
                    return a;
                }
            }
            return null;
        }
    }

    VersionInfo getVersionInfo();

    List<ReviewData> getAllReviews(boolean detailed);

    List<ReviewData> getReviewsInStates(ReviewData.State[] states, boolean detailed);

    List<ReviewData> getFilteredReviews(String filter, boolean detailed);

    List<ReviewData> getCustomFilterReviews(CustomFilterData filter, boolean detailed);

    List<ReviewData> getAllReviewsForItem(String path, String repository, boolean detailed);

    ReviewData getReview(PermId<ReviewData> id, boolean detailed);

    void deleteReview(PermId<ReviewData> id);

    List<ActionData> getAllowedActionsForReview(PermId<ReviewData> id);

    List<ActionData> getAllowedTransitionsForReview(PermId<ReviewData> id);

    /**
     * Each create method takes the new review's fields as a ReviewData and returns a ReviewData.
     */
    ReviewData createReview(ReviewData reviewData);

    ReviewData createReviewFromPatch(ReviewData reviewData, String patch);

    ReviewData createReviewFromChangeSets(ReviewData reviewData, String repository, List<ChangesetData> changesets);

    ReviewData addChangesetsToReview(PermId<ReviewData> id, String repository, List<ChangesetData> changesets);

    ReviewData addPatchToReview(PermId<ReviewData> id, String patch);

    FisheyeReviewItemData addFileToReview(PermId<ReviewData> id, FileData file, FileData diffFile);

    List<ReviewerData> getAllReviewers(PermId<ReviewData> id);

    List<ReviewerData> getCompletedReviewers(PermId<ReviewData> id);

    List<ReviewerData> getUncompletedReviewers(PermId<ReviewData> id);

    /**
     * Reviewers are added in bulk by user name but removed one at a time.
     */
    void addReviewers(PermId<ReviewData> id, String[] userNames);

    void removeReviewer(PermId<ReviewData> id, String userName);

    List<ReviewItemData> getReviewItemsForReview(PermId<ReviewData> id);

    ReviewItemData addFisheyeDiff(PermId<ReviewData> id, String repositoryName, String fromPath, String fromRevision, String toPath, String toRevision);

    void removeReviewItem(PermId<ReviewData> id, PermId<ReviewItemData> itemId);

    FisheyeReviewItemData getReviewItem(PermId<ReviewData> id, PermId<ReviewItemData> itemId);

    List<GeneralCommentData> getGeneralComments(PermId<ReviewData> id);

    List<VersionedLineCommentData> getAllRevisionComments(PermId<ReviewData> id);

    List<VersionedLineCommentData> getVersionedComments(PermId<ReviewItemData> itemId);

    GeneralCommentData addGeneralComment(PermId<ReviewData> id, GeneralCommentData comment);

    CommentData addComment(PermId<ReviewItemData> itemId, VersionedLineCommentData comment);

    void updateComment(PermId<CommentData> commentId, GeneralCommentData comment);

    void removeComment(PermId<CommentData> commentId);

    List<GeneralCommentData> getReplies(PermId<CommentData> commentId);

    GeneralCommentData addReply(PermId<CommentData> commentId, GeneralCommentData reply);

    void postComments(PermId<ReviewData> id);

    void postComment(PermId<CommentData> commentId);

    void completeReview(PermId<ReviewData> id, boolean complete);

    /**
     * The action arrives as a plain string, not an Action constant; Action.getByActionString turns
     * such a string into a constant.
     */
    ReviewData changeState(PermId<ReviewData> id, String action);

    ReviewData closeReviewWithSummary(PermId<ReviewData> id, String summary);

    /**
     * Takes a metrics version number; a ReviewData built by Utils.buildReviewData carries 0 when
     * its review has no version.
     */
    List<CustomFieldDefData> getMetrics(int version);
}
