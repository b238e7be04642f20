/*
 * Adds a patch to a review, taken either from an uploaded file or from pasted text. doView wraps
 * the input in an upload item, creates a Patch from it, ties the patch to the review and adds all
 * of the patch's revisions to the review. An uploaded file wins over pasted text. The remaining
 * getters supply the review's patches, their removal ids and the charset choices.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.managers.PatchManager;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.util.Filter;
import com.evbevex.crucible.util.FilterWrap;
import com.evbevex.crucible.util.PatchReviewCreationHelper;
import com.evbevex.crucible.view.PatchDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.util.StringUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class AddPatchAction extends EditRevisionsAction {
    private File patch;
    private String patchText;
    private String patchFileName;
    private String patchContentType;
    private String patchCharset;
    private String errorMessage = null;
    private String description;

    public String getErrorMessage() {
        return errorMessage;
    }

    public File getPatch() {
        return patch;
    }

    public void setPatch(File patch) {
        this.patch = patch;
    }

    public String getPatchText() {
        return patchText;
    }

    public void setPatchText(String patchText) {
        this.patchText = patchText;
    }

    public void setPatchFileName(String patchFileName) {
        this.patchFileName = patchFileName;
    }

    public void setPatchContentType(String patchContentType) {
        this.patchContentType = patchContentType;
    }

    public void setPatchCharset(String patchCharset) {
        this.patchCharset = patchCharset;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getErrorDescription() {
        return "error.unauthorized.change.description";
    }

    public String getError() {
        return "error.unauthorized.action";
    }

    /**
     * Returns "AccessError" when files may not be modified, "error" on any failure, and otherwise
     * the superclass result; that result is also returned unchanged when neither a file nor
     * non-empty text was given.
     */
    public String doView() {
        String result = super.doView();
        if (!isFileModifiable()) {
            return "AccessError";
        }
        try {
            UploadItem ui;
            if (patch != null) {
                // A missing description becomes "uploaded" and the charset comes from findCharset;
                // pasted text instead always gets "pasted" and no charset argument.
                ui = UploadManager.createUploadItem(
                        getCurrentUser(), patchFileName, patch, getPatchContentType(),
                        (description == null) ? "uploaded" : description,
                        findCharset());
            } else if (!StringUtil.nullOrEmpty(patchText)) {
                // Pasted text is trimmed and stored under the fixed name "pasted.patch".
                ui = UploadManager.createUploadItem(
                        getCurrentUser(), "pasted.patch", patchText.trim(),
                        getPatchContentType(), "pasted");
            } else {
                return result;
            }

            Patch p = PatchManager.createPatch(ui);
            // The patch is linked to the review before its revisions are added to it.
            p.setReview(getReview());
            PatchReviewCreationHelper.addAllPatchRevsToReview(p, getReview());
        } catch (Exception e) {
            Logs.APP_LOG.error("Error adding patch", e);
            addActionError("Error adding patch: " + e.getMessage());
            return "error";
        }
        return result;
    }

    /**
     * The declared type is used only for a file upload whose type is non-empty; pasted text and
     * untyped uploads are treated as "text/plain".
     */
    private String getPatchContentType() {
        if (patch != null && !StringUtil.nullOrEmpty(patchContentType)) {
            return patchContentType;
        } else {
            return "text/plain";
        }
    }

    /**
     * An explicit patchCharset wins. Otherwise the charset parameter of the content type is used,
     * e.g. "UTF-8" from "text/x-diff; charset=UTF-8", and failing that the JVM default. A plain
     * "text/plain" has no such parameter and falls to the default, as does a type that fails to
     * parse.
     */
    private String findCharset() {
        if (patchCharset != null) {
            return patchCharset;
        }
        String charset;
        try {
            charset = getCharsetFromContentType(getPatchContentType());
        } catch (ParseException e) {
            Logs.APP_LOG.debug(e);
            charset = null;
        }
        if (charset == null) {
            charset = Charset.defaultCharset().name();
        }
        return charset;
    }

    private String getCharsetFromContentType(String contentType) throws ParseException {
        ContentType type = new ContentType(contentType);
        return type.getParameter("charset");
    }

    public Collection getAvailableCharsets() {
        return Charset.availableCharsets().keySet();
    }

    public String getDefaultCharset() {
        return Charset.defaultCharset().name();
    }

    /**
     * Each Patch from getPatches is handed out as a PatchDO through the registered filter.
     */
    public Iterator getPatchDOs() {
        FilterWrap fl = new FilterWrap(getPatches().iterator());
        fl.registerFilter(new Filter() {
            public Object filter(Object source) {
                return new PatchDO((Patch) source);
            }
        });
        return fl;
    }

    /**
     * Each id is quoted and prefixed, so a patch with id 17 gives 'PATCH:17', single quotes
     * included.
     */
    public List<String> getIdsToRemove() {
        List<String> result = new ArrayList<String>();
        List<Patch> patches = getPatches();
        for (Patch patch : patches) {
            result.add("'PATCH:" + patch.getId() + "'");
        }
        return result;
    }

    public Collection getFrxs() {
        return getReview().getFrxs();
    }

    public boolean isPatchExists() {
        return !getPatches().isEmpty();
    }

    public String getEditMode() {
        return "patch";
    }
}
