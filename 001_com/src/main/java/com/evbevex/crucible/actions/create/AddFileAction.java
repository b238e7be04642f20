/*
 * Adds uploaded files to a review as new revisions, and lists the uploads a review already has.
 * doView runs the superclass view first. If a "to" file was uploaded, it turns that file and an
 * optional "from" file into upload items. It builds revisions for them under the source name
 * "UPLOAD:" plus the review id, adds the "to" revision to the review and links the "from" revision
 * as its base. getUploadDOs pairs each uploaded revision with its base for display, and builds
 * that list once per action instance.
 */
package com.evbevex.crucible.actions.create;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.UploadSource;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.crucible.upload.UploadManager;
import com.evbevex.crucible.view.UploadDO;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RevInfoKey;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

public class AddFileAction extends EditRevisionsAction {
    /**
     * Optional base file; it is used only when toUpload is also present.
     */
    private File fromUpload;
    private File toUpload;
    private String fromUploadFileName;
    private String toUploadFileName;
    private String fromUploadContentType;
    private String toUploadContentType;
    /**
     * The same charset name is passed to both the "from" and the "to" upload item.
     */
    private String charset;
    private String errorMessage = null;
    private String description;
    private String authorName;
    private List<UploadDO> uploadDOs;

    @Resource
    private ContentManager contentManager;

    public String getErrorMessage() {
        return errorMessage;
    }

    public File getFromUpload() {
        return fromUpload;
    }

    public void setFromUpload(File fromUpload) {
        this.fromUpload = fromUpload;
    }

    public File getToUpload() {
        return toUpload;
    }

    public void setToUpload(File toUpload) {
        this.toUpload = toUpload;
    }

    public String getFromUploadFileName() {
        return fromUploadFileName;
    }

    public void setFromUploadFileName(String fromUploadFileName) {
        this.fromUploadFileName = fromUploadFileName;
    }

    public String getToUploadFileName() {
        return toUploadFileName;
    }

    public void setToUploadFileName(String toUploadFileName) {
        this.toUploadFileName = toUploadFileName;
    }

    public String getFromUploadContentType() {
        return fromUploadContentType;
    }

    public void setFromUploadContentType(String fromUploadContentType) {
        this.fromUploadContentType = fromUploadContentType;
    }

    public String getToUploadContentType() {
        return toUploadContentType;
    }

    public void setToUploadContentType(String toUploadContentType) {
        this.toUploadContentType = toUploadContentType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String author) {
        this.authorName = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Both error getters return fixed message keys rather than text.
     */
    public String getErrorDescription() {
        return "error.unauthorized.change.description";
    }

    public String getError() {
        return "error.unauthorized.action";
    }

    /**
     * Returns "AccessError" when files may not be modified, "error" if any upload step throws, and
     * otherwise the superclass result; the superclass view runs before the access check.
     */
    public String doView() {
        String result = super.doView();
        if (!isFileModifiable()) {
            return "AccessError";
        }
        try {
            // A missing author defaults to the current user's name and a missing description to
            // "Uploaded file"; both values are used for both revisions.
            if (authorName == null) {
                authorName = getCurrentUser().getUserName();
            }
            if (description == null) {
                description = "Uploaded file";
            }
            // Both revisions are created against the same per-review upload source, e.g.
            // "UPLOAD:17" for review 17.
            String sourceName = "UPLOAD:" + getReview().getId();
            CrucibleRevision fromRev = null;
            // Without a "to" file nothing is added, even if a "from" file was sent.
            if (toUpload != null) {
                if (fromUpload != null) {
                    UploadItem fromUi = UploadManager.createUploadItem(getCurrentUser(), fromUploadFileName, fromUpload, getFromUploadContentType(), description, charset);
                    FileRevisionInfo fromFri = UploadManager.getFromFRI(fromUi, authorName, fromUploadFileName, description, fromUploadContentType);
                    // fromRev stays null when no "from" file was sent, and getToFRI and
                    // setFromRevision then receive null as the base.
                    fromRev = contentManager.makeCrucibleRevision(sourceName, fromFri);
                    fromRev.setUploadItem(fromUi);
                }
                UploadItem toUi = UploadManager.createUploadItem(getCurrentUser(), toUploadFileName, toUpload, getToUploadContentType(), description, charset);
                FileRevisionInfo toFri = UploadManager.getToFRI(toUi, fromRev, authorName, toUploadFileName, description, toUploadContentType);
                CrucibleRevision toRev = contentManager.makeCrucibleRevision(sourceName, toFri);
                toRev.setUploadItem(toUi);
                // Only the "to" revision becomes an entry of the review; the "from" revision is
                // reached only through that entry's from-revision link.
                FileRevisionExtraInfo frx = getReview().addFileRevision(toRev);
                frx.setFromRevision(fromRev);
            }
        } catch (Exception e) {
            Logs.APP_LOG.error("Error adding patch", e);
            // The exception message goes into the action errors so it can be shown alongside the
            // "error" result.
            addActionError("Error adding patch: " + e.getMessage());
            return "error";
        }
        return result;
    }

    public Collection getAvailableCharsets() {
        return Charset.availableCharsets().keySet();
    }

    public String getDefaultCharset() {
        return Charset.defaultCharset().name();
    }

    /**
     * Built once and kept in uploadDOs, so later calls on the same action return the same list
     * even if the review has changed since.
     */
    public List<UploadDO> getUploadDOs() {
        if (uploadDOs == null) {
            UploadSource source = (UploadSource) sourceFactory.getSource("UPLOAD:" + getReview().getId(), getPrincipal());
            uploadDOs = new ArrayList<UploadDO>();
            // uploaded is worked down as a to-do list: each revision placed in the result, and
            // each base already shown as a partner, is removed from it.
            List<CrucibleRevision> uploaded = getUploadFiles();

            // First pass: uploads already in the review are marked as added, with the base
            // recorded on the review entry; those bases are then dropped so they are not listed
            // again on their own.
            for (FileRevisionExtraInfo frx : getReview().getFrxs()) {
                if (uploaded.contains(frx.getFileRevision())) {
                    uploadDOs.add(new UploadDO(frx.getFileRevision(), true, frx.getFromRevision()));
                    uploaded.remove(frx.getFileRevision());
                }
                if (frx.getFromRevision() != null) {
                    if (uploaded.contains(frx.getFromRevision())) {
                        uploaded.remove(frx.getFromRevision());
                    }
                }
            }

            // Second pass: each remaining upload is listed as not yet added, with a base found
            // through the diff key cached by the content manager, or null when none is cached; the
            // head is removed each round, so the list shrinks until the loop ends.
            while (uploaded.size() > 0) {
                CrucibleRevision cruRev = uploaded.get(0);
                RevInfoKey diffRevKey = contentManager.getDiffRevKeyFromCache(cruRev);
                CrucibleRevision ancestorRev = diffRevKey == null ? null : contentManager.getCrucibleRevision(source, diffRevKey);
                uploadDOs.add(new UploadDO(cruRev, false, ancestorRev));
                uploaded.remove(cruRev);
                if (ancestorRev != null) {
                    uploaded.remove(ancestorRev);
                }
            }
        }

        return uploadDOs;
    }

    public Collection getFrxs() {
        return getReview().getFrxs();
    }

    public boolean isUploadExists() {
        return !getUploadFiles().isEmpty();
    }

    public String getEditMode() {
        return "upload";
    }

    public void setContentManager(ContentManager contentManager) {
        this.contentManager = contentManager;
    }
}
