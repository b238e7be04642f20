/*
 * Handles an Ajax request that changes the revision a review file is compared from. It checks that
 * files may be modified, then loads the file revision info by frxid and checks that it belongs to
 * the current review. It sets the new from revision and returns a rebuilt FRXDO; errorMsg and
 * worked carry the outcome.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.FRXManager;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.view.FRXDO;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.Resource;

public class UpdateFrxFromRevisionAction extends ReviewBaseAction implements AjaxResponse {
    private int frxid;
    private CrucibleRevision newFromRevision;
    private FRXDO frxDO;

    private String errorMsg;
    private boolean worked = true;

    @Resource(name = "contentManager")
    private ContentManager contentManager;

    public void setFrxid(int frxid) {
        this.frxid = frxid;
    }

    public void setNewFromRevid(int newFromRevid) {
        // The revision is looked up when the request parameter is bound, before execute runs.
        this.newFromRevision = FileRevisionManager.getById(newFromRevid);
    }

    public FRXDO getFrxDO() {
        return frxDO;
    }

    @Override
    public String execute() {
        // Checked before any transaction is opened; the message is the permission-violation text
        // of the "action:modifyReviewFiles" action.
        if (!isFileModifiable()) {
            UserActionManager userActionManager = UserActionManager.getInstance();
            errorMsg = userActionManager.getAction("action:modifyReviewFiles").getPermissionViolationMsg();
            worked = false;
            return "error";
        }
        
        try {
            beginTx();
            FileRevisionExtraInfo frx = FRXManager.getById(frxid);
            // Refuses a file revision of another review, e.g. "The file revision 42 is not in
            // review X". Returning here skips commitTx, so the finally block rolls back.
            if (!getReview().equals(frx.getReview())) {
                errorMsg = "The file revision " + frxid + " is not in review " + getReview().getPermaId();
                worked = false;
                return "error";
            }
            frx.setFromRevision(newFromRevision);
            frxDO = makeFRXDO(frx);
            commitTx();
            return "success";
        } catch (Exception e) {
            Logs.APP_LOG.error("Problem creating FRXDO from frx " + frxid, e);
            errorMsg = e.getMessage();
            worked = false;
            return "error";
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }
}
