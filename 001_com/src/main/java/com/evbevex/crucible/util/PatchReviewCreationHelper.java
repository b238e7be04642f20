/*
 * Adds revisions taken from a patch to a review. Patch revision strings carry a ':' suffix. When a
 * ':T' revision is added, the ':F' revision with the same prefix, source and path becomes its from
 * revision, so the patch is shown as a diff.
 */
package com.evbevex.crucible.util;

import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionException;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Patch;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.managers.FileRevisionManager;
import com.evbevex.crucible.revision.diff.DiffRevisionsInfo;

import java.io.IOException;
import java.util.List;

public class PatchReviewCreationHelper {

    /**
     * Returns the part of a patch revision string before the first ':'.
     */
    private static String getIndexNumber(CrucibleRevision fr) {
        return fr.getRevision().split(":")[0];
    }

    /**
     * Returns null when no revision has the given id; otherwise delegates to the overload below.
     */
    public static FileRevisionExtraInfo getFRXForRevFromPatch(int revId, Review review) {
        CrucibleRevision fr = FileRevisionManager.getById(revId);
        if (fr == null) {
            return null;
        }
        return getFRXForRevFromPatch(fr, review);
    }

    public static FileRevisionExtraInfo getFRXForRevFromPatch(CrucibleRevision fr, Review review) {
        FileRevisionExtraInfo frx = review.addFileRevision(fr);

        //for a ":T" revision, set the matching ":F" revision as the from revision if it exists
        if (fr.getRevision().endsWith(":T")) {
            // For revision 3:T this looks up 3:F. If that revision is absent, the entry keeps no
            // from revision.
            CrucibleRevision fromFr = FileRevisionManager.findRevision(fr.getSourceName(), fr.getPath(), getIndexNumber(fr) + ":F");
            if (fromFr != null) {
                frx.setFromRevision(fromFr);
            }
        }

        return frx;
    }

    /**
     * Adds each diff revision of the patch in turn. An IOException raised while reading the patch
     * is rethrown as FileRevisionException.
     */
    public static void addAllPatchRevsToReview(Patch patch, Review review) throws FileRevisionException {
        try {
            List<DiffRevisionsInfo> dris = patch.getDiffRevisions();
            for (DiffRevisionsInfo dri : dris) {
                getFRXForRevFromPatch(patch.getFileRevisionFromDRI(dri), review);
            }
        } catch (IOException ioe) {
            throw new FileRevisionException(ioe);
        }

    }

}
