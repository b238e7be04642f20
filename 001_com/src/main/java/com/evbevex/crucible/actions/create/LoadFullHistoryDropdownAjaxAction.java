/*
 * Loads the full history of one file for a dropdown used while creating a review. execute looks up
 * the revision given by latestRevId and resolves its source for the current principal. It then
 * wraps the file's history explorer in a RevInfoDO for the response.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.explorers.FileHistoryExplorer;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.view.RevInfoDO;
import com.evbevex.fisheye.Path;

/**
 * Action for the ajax loading of a file's full history, in creating a new review.
 */
public class LoadFullHistoryDropdownAjaxAction extends ReviewBaseAction implements AjaxResponse {

    /** the rev id of the newest revision in the chain */
    private Integer latestRevId;

    private RevInfoDO revInfoDO;
    private String errorMsg = "";
    private boolean worked = true;

    private void setErrorMessage(String msg) {
        errorMsg = msg;
        worked = false;
    }

    public void setLatestRevId(Integer latestRevId) {
        this.latestRevId = latestRevId;
    }

    public Integer getLatestRevId() {
        return latestRevId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }

    public RevInfoDO getRevInfoDO() {
        return revInfoDO;
    }

    /**
     * latestRevId must be set before this runs. execute itself never sets an error, so errorMsg
     * and worked keep their initial values.
     */
    public String execute() throws Exception {
        ContentManager contentManager = getContentManager();

        CrucibleRevision latestRevision = contentManager.getLazyCrucibleRevisionById(latestRevId);

        // The path and source name both come from the newest revision, so the history shown is for
        // the file at that revision's path.
        Path path = latestRevision.getFePath();
        Source source = sourceFactory.getSource(latestRevision.getSourceName(), getPrincipal());

        FileHistoryExplorer fhe = source.getFileHistoryExplorer(path, null);

        revInfoDO = new RevInfoDO(getReview(), source, path, latestRevId, fhe, contentManager);

        return SUCCESS;
    }
}
