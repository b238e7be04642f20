/*
 * Handles an ajax request that adds revisions to a review or removes them, and exposes the added
 * items, removed items, messages and an error flag for the response. The setters fill the command,
 * source name and revision ids before execute runs. execute checks permission, opens a
 * transaction, and then takes one of two paths. The repository path delegates to the source's
 * review creation helper; the patch path is used when the source yields no helper. setErrorMessage
 * both sets the message and clears worked, so each ERROR return leaves worked false.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.actions.AjaxResponse;
import com.evbevex.crucible.actions.ReviewBaseAction;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.exception.GenericJDBCException;

/**
 * Action for the edit revisions ajax call
 */
public class EditRevisionsAjaxAction extends ReviewBaseAction implements AjaxResponse {
    /**
     * Built lazily by getCreateHelper. A null result is not cached, so a later call looks the
     * source up again.
     */
    private ReviewCreationHelper createHelper;
    private String command;
    private String sourceName;
    /**
     * Filled by setRevid with one entry per submitted id, in the same order.
     */
    private CrucibleRevision[] crucibleRevisions;


    /**
     * Stay at "" and true until setErrorMessage is called.
     */
    private String errorMsg = "";
    private boolean worked = true;

    private List<FileRevisionExtraInfo> addedItems;
    private List<CrucibleRevision> removedItems;
    private List<String> messages;

    private String attachMethod;
    private String fromRevision;


    public String getAttachMethod() {
        return attachMethod;
    }

    public void setAttachMethod(String attachMethod) {
        this.attachMethod = attachMethod;
    }

    public String getFromRevision() {
        return fromRevision;
    }

    public void setFromRevision(String fromRevision) {
        this.fromRevision = fromRevision;
    }


    /**
     * Depends on sourceName being set, which is why execute rejects an empty source name before
     * calling this.
     */
    private ReviewCreationHelper getCreateHelper() throws SourceException {
        if (createHelper == null) {
            Source s = CrucibleFilter.getSource(sourceName);
            createHelper = s.createReviewCreationHelper(getReview());
        }
        return createHelper;
    }

    private void setErrorMessage(String msg) {
        errorMsg = msg;
        worked = false;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isWorked() {
        return worked;
    }


    public void setCommand(String command) {
        this.command = command;
    }

    /**
     * Looks up each id in turn: ids {5, 9} give a two-element array holding the revisions for 5
     * then 9.
     */
    public void setRevid(int[] revids) {
        crucibleRevisions = new CrucibleRevision[revids.length];
        int i = 0;
        for (int id : revids) {
            crucibleRevisions[i++] = FileRevisionManager.getById(id);
        }
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public List<FileRevisionExtraInfo> getAddedItems() {
        return this.addedItems;
    }

    public List<CrucibleRevision> getRemovedItems() {
        return this.removedItems;
    }

    public List<String> getMessages() {
        return this.messages;
    }
    
    public String execute() throws Exception {
        // Checked before beginTx, so this exit has no transaction to roll back.
        if (!isFileModifiable()) {
            UserActionManager userActionManager = UserActionManager.getInstance();
            setErrorMessage(userActionManager.getAction("action:modifyReviewFiles").getPermissionViolationMsg());
            return ERROR;
        }

        try {
            beginTx();
            // The error exits commit the still-empty transaction before returning, so the finally
            // block's rollbackTxIfNotCommited has nothing left open.
            if (command == null) {
                setErrorMessage("No revision was added or removed.");
                commitTx();
                return ERROR;
            }
            if (StringUtil.nullOrEmpty(sourceName)) {
                Logs.APP_LOG.info("no repository specified in request");
                setErrorMessage("No revision was added or removed.");
                commitTx();
                return ERROR;
            }
            // No revid parameter leaves this null. An empty array lets "removeAll" and the patch
            // loop run over zero revisions instead of failing.
            if (crucibleRevisions == null)
                crucibleRevisions = new CrucibleRevision[0];

            ReviewCreationHelper ch = getCreateHelper();
            // A null helper means the source gives no repository support, so revisions are handled
            // as patch revisions on the review itself.
            if (ch == null) {
                addRemovePatchRev();
                Logs.APP_LOG.info("Not a Repository Source");
            } else {
                addRemoveRepoRev(ch);
            }
            commitTx();
            return SUCCESS;
        } catch (SourceException e) {
            setErrorMessage("No revision was added or removed. " + e.getMessage());
            return ERROR;
        } catch (GenericJDBCException e) {
            setErrorMessage("No revision was added or removed. " + e.getMessage());
            return ERROR;
        } finally {
            rollbackTxIfNotCommited();
        }
    }

    /**
     * command is non-null here because execute rejects null first.
     */
    private void addRemoveRepoRev(ReviewCreationHelper ch) throws Exception {
        if (command.equals("add")) {
            ch.addRevisions(getCurrentUser(), Arrays.asList(crucibleRevisions), attachMethod, fromRevision);
        } else if (command.equals("remove")) {
            ch.removeRevisions(getCurrentUser(), crucibleRevisions);
        } else if (command.equals("removeAll")) {
            ch.removeAllRevisions(getCurrentUser());
        } else {
            // An unknown command is only logged. The helper's lists are still copied below and
            // execute still reports SUCCESS.
            Logs.APP_LOG.debug("unknown command '" + command + "'");
        }
        // Results are read back from the helper after the command, so the response reflects
        // whatever it recorded.
        this.addedItems = ch.getAddedItems();
        this.removedItems = ch.getRemovedItems();
        this.messages = ch.getMessages();
    }

    /**
     * Any command other than "add" is treated as removal. This includes "removeAll", which here
     * removes only the submitted revisions.
     */
    private void addRemovePatchRev() throws Exception {

        boolean add = command.equals("add");

        addedItems = new ArrayList<FileRevisionExtraInfo>();
        removedItems = new ArrayList<CrucibleRevision>();
        messages = new ArrayList<String>();

        for (CrucibleRevision revision : crucibleRevisions) {
            if(add) {
                FileRevisionExtraInfo frx = PatchReviewCreationHelper.getFRXForRevFromPatch(revision, getReview());
                // Stops at the first revision with no patch file info. Items already added stay in
                // addedItems, and execute still returns SUCCESS with the message.
                if(frx == null) {
                    Logs.APP_LOG.warn("can't find file revision with id "  + revision + "to add");
                    messages.add("can't find file revision with id "  + revision );
                    
                    return;
                } else {
                    addedItems.add(frx);
                }
            } else {
                // Each removal is applied to the review immediately, so an early return keeps the
                // removals made before it.
                if(revision == null) {
                    Logs.APP_LOG.warn("can't find file revision with id "  + revision + "to remove");
                    messages.add("can't find file revision with id "  + revision );
                    return;
                } else {
                    removedItems.add(revision);
                    getReview().removeFileRevision(revision);    
                }
            }
        }
    }
}
