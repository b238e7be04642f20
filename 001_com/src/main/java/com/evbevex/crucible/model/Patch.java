package com.evbevex.crucible.model;

import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.diff.unified.DiffDirectory;
import com.evbevex.crucible.upload.UploadItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An uploaded unified diff attached to a review, with the revisions made from its entries. Their
 * revision idents are the entry index plus ":F" (from side) or ":T" (to side).
 */
public class Patch {
    private Integer id;
    private Review review;
    private UploadItem uploadItem;
    private List<CrucibleRevision> fileRevisions = new ArrayList<CrucibleRevision>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Review getReview() {
        return review;
    }

    public void setReview(Review review) {
        this.review = review;
    }

    public UploadItem getUploadItem() {
        return uploadItem;
    }

    public void setUploadItem(UploadItem uploadItem) throws IOException {
        this.uploadItem = uploadItem;
    }

    public List<CrucibleRevision> getFileRevisions() {
        return fileRevisions;
    }

    public void setFileRevisions(List<CrucibleRevision> fileRevisions) {
        this.fileRevisions = fileRevisions;
    }

    public List<DiffRevisionsInfo> getDiffRevisions() throws IOException {
        return new DiffDirectory(uploadItem.getItemFile(), uploadItem.getCharset()).list();
    }

    /**
     * The to-side revision of the entry, or its from side when the entry deletes the file.
     */
    public CrucibleRevision getFileRevisionFromDRI(DiffRevisionsInfo dri) {
        String rev = dri.getIndex() + (dri.getToRevisionName() != null ? ":T" : ":F");
        for (CrucibleRevision cr : fileRevisions) {
            if (rev.equals(cr.getRevision())) {
                return cr;
            }
        }
        return null;
    }

    public DiffRevisionsInfo getDiffRevisionInfo(CrucibleRevision cruRev) throws IOException {
        String rev = cruRev.getRevision();
        int index = Integer.parseInt(rev.substring(0, rev.indexOf(':')));
        for (DiffRevisionsInfo dri : getDiffRevisions()) {
            if (dri.getIndex() == index) {
                return dri;
            }
        }
        return null;
    }
}
