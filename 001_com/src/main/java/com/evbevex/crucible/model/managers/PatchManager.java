/*
 * Persists Patch entities for uploads and derives a CrucibleRevision for each named side of each
 * file diff the patch describes. createPatch is find-or-create keyed by the upload item. A new
 * patch is saved first so it has an id, then linked to its upload, then given revisions whose
 * source name is built from that id. Lookups by upload, revision and review use HQL on the current
 * thread's session, and a review's patches can be removed in one bulk delete.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.revision.FileRevisionInfo;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.PatchSource;
import com.evbevex.crucible.upload.UploadItem;
import com.evbevex.fisheye.config.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Handles persisting patches.
 *
 */
public class PatchManager {

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * Create new patch, or return the existing one for this upload.
     *
     * @param upload
     * @return the patch for this upload
     * @throws IOException
     */
    public static Patch createPatch(UploadItem upload) throws IOException {
        // An upload that already has a patch returns it without building its revisions again.
        Patch p = findPatch(upload);
        if (p != null) {
            return p;
        }
        p = new Patch();
        // Saved before createFileRevisions because the revisions' source name embeds p.getId(),
        // which save assigns.
        session().save(p);
        p.setUploadItem(upload);
        // add file revision
        createFileRevisions(p);
        return p;
    }

    public static void createFileRevisions(Patch p) throws IOException {
        List<DiffRevisionsInfo> files = p.getDiffRevisions();
        ContentManager contentManager = (ContentManager) SpringContext.getComponent("contentManager");
        List<CrucibleRevision> cruRevs = new ArrayList<CrucibleRevision>();
        // Each diff entry contributes a from revision, a to revision, or both, depending on which
        // revision names are non-null; an entry with neither adds nothing.
        for (DiffRevisionsInfo dri : files) {
            // from revision
            if (dri.getFromRevisionName() != null)
                cruRevs.add(makeFromRevision(p, dri, contentManager));

            // to revision
            if (dri.getToRevisionName() != null)
                cruRevs.add(makeToRevision(p, dri, contentManager));
        }

        // Replaces the patch's revision list with the one just built, in diff order, with each
        // entry's from revision before its to revision.
        p.setFileRevisions(cruRevs);
    }

    private static CrucibleRevision makeFromRevision(Patch p, DiffRevisionsInfo dri, ContentManager contentManager) {
        FileRevisionInfo fri = PatchSource.makeFileRevisionInfo(p, dri,
                true, null, null);
        // The source name is "PATCH:" plus the patch id, for example "PATCH:42" for patch 42, so
        // every revision of one patch shares a source name that differs from other patches'.
        return contentManager.makeCrucibleRevision("PATCH:" + p.getId(), fri);
    }

    private static CrucibleRevision makeToRevision(Patch p, DiffRevisionsInfo dri, ContentManager contentManager) {
        // Differs from makeFromRevision only in passing false where that method passes true.
        FileRevisionInfo fri = PatchSource.makeFileRevisionInfo(p, dri,
                false, null, null);
        return contentManager.makeCrucibleRevision("PATCH:" + p.getId(), fri);
    }


    public static Patch getPatchById(Integer id) {
        return (Patch) session().get(Patch.class, id);
    }

    private static Patch findPatch(UploadItem upload) {
        Query q;
        q = session().createQuery("select patch from Patch patch where patch.uploadItem = :upload");
        q.setEntity("upload", upload);
        // Null when the upload has no patch yet, which is how createPatch decides to create one.
        return (Patch) q.uniqueResult();
    }

    /**
     * Find a patch that matches this revision if exists.
     *
     * @param rev revision to find patch for.
     * @return matching patch, or null if not found
     */
    public static Patch findPatch(CrucibleRevision rev) {
        Query q;
        q = session().createQuery("select patch from Patch patch join patch.fileRevisions rev where rev = :rev");
        q.setEntity("rev", rev);
        // Null when the revision belongs to no patch; throws if it belongs to more than one.
        return (Patch) q.uniqueResult();
    }

    /**
     * Find patches associated with given review.
     *
     * @param review review to find patches of.
     * @return all patches for this review.
     */
    public static List<Patch> findReviewPatches(Review review) {
        Query q;
        q = session().createQuery("select patch from Patch patch where review = :review");
        q.setEntity("review", review);
        // Copied and wrapped as checked, so the caller gets a modifiable list that accepts only
        // Patch elements.
        return Collections.checkedList(new LinkedList<Patch>(q.list()), Patch.class);
    }

    public static void deleteReviewPatches(Review review) {
        Query q;
        q = session().createQuery("delete from Patch where review = :review");
        q.setEntity("review", review);
        // Runs as one bulk HQL delete, so Patch objects already loaded in the session are not
        // updated and no Hibernate cascades run.
        q.executeUpdate();
    }

}
