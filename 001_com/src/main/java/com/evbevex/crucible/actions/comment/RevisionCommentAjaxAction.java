/*
 * Handles an AJAX request to add or edit a comment on one file revision of a review. The revision
 * info is looked up as soon as its id is bound. execute checks permission and that the revision
 * belongs to the current review, builds the comment through makeComment, and attaches it as
 * revision comments according to the filtered line ranges. The getters then expose view objects
 * for the result, with wholeRev set only when the comment covers the whole revision.
 */
package com.evbevex.crucible.actions.comment;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.RevisionComment;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.RevisionCommentManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.crucible.util.LineRangeUtil;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.crucible.view.RevisionCommentDO;

import javax.annotation.Resource;

/**
 * Action for creating a comment on a revision
 */
public class RevisionCommentAjaxAction extends BaseCommentAction implements AjaxResponse {

    private String toLineRange;
    private String fromLineRange;
    private FileRevisionExtraInfo frx;
    private Comment comment;
    private FRXDO frxDO;
    private RevisionComment wholeRev;
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    public void setFrxId(Integer frxId) {
        // The lookup happens at binding time, so frx holds whatever FRXManager returns for the id.
        frx = FRXManager.getById(frxId);
    }

    public void setToLineRange(String toLineRange) {
        // Ranges pass through LineRangeUtil.filterLineString before use; a null or empty result
        // counts as no range.
        this.toLineRange = LineRangeUtil.filterLineString(toLineRange);
    }

    public void setFromLineRange(String fromLineRange) {
        this.fromLineRange = LineRangeUtil.filterLineString(fromLineRange);
    }

    public FRXDO getFrxDO() throws Exception {
        if (frxDO == null) {
            // Built once and cached; getRcDO relies on it to find the view of the saved comment.
            frxDO = makeFRXDO(frx);
        }
        return frxDO;
    }

    public RevisionCommentDO getRcDO() throws Exception {
        return getFrxDO().getRCDOFromComment(comment);
    }

    public Integer getFrxId() {
        return frx.getId();
    }

    public boolean isWhole() {
        return wholeRev != null;
    }

    public RevisionCommentDO getWholeRevisionComment() {
        return new RevisionCommentDO(wholeRev, null);
    }

    public Comment getComment() {
        return comment;
    }

    @Override
    public String execute() throws Exception {
        try {
            beginTx();

            if (!isAllowed()) {
                commitTx();
                setErrorMsg("Sorry you're not authorized to add a comment to this review now.");
                return ERROR;
            }
            // A file revision from a different review is refused before any comment is made.
            if (!getReview().equals(frx.getReview())) {
                commitTx();
                setErrorMsg("The file revision " + frx.getId() + " is not in review " + getReview().getPermaId());
                return ERROR;
            }

            comment = makeComment();
            if (comment == null) {
                commitTx();
                return ERROR;
            }

            RevisionComment rc;
            // The to-range anchors on the file revision and the from-range on its from revision.
            // When both are given, the same comment gets two revision comments, for example to
            // 10-12 and from 8-9.
            if (toLineRange != null && !toLineRange.equals("")) {
                rc = RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFileRevision());
                rc.setLineRange(toLineRange);
            }

            if (fromLineRange != null && !fromLineRange.equals("")) {
                rc = RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFromRevision());
                rc.setLineRange(fromLineRange);
            }

            // With no ranges at all, the comment is attached once to the file revision as a whole
            // and kept in wholeRev, which makes isWhole true.
            if ((fromLineRange == null || fromLineRange.equals("")) &&
                    (toLineRange == null || toLineRange.equals(""))) {
                wholeRev = RevisionCommentManager.createAndAddRevisionComment(comment, frx, frx.getFileRevision());
            }

            // Drafts are saved and raise the comment event, but they send no notification.
            if (!comment.isDraft()) {
                notificationManager.noteCommented(getReview(), comment);
            }

            sendCommentEvent(comment);

            commitTx();
            return SUCCESS;
        } finally {
            rollbackTxIfNotCommited();
        }
    }
}
