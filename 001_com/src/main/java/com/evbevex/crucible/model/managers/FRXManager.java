/*
 * Static lookups and find-or-create for the per-review records that tie a CrucibleRevision to a
 * Review, all run on the Hibernate session bound to the current thread through HibernateUtil.
 * Queries reach the review and the revision through the frx.frr path. createAndAddFRX reuses
 * getFRExtraInfo, so repeated calls for the same revision and review return the record already
 * stored. None of these methods begins a transaction.
 */
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Manages {@link com.evbevex.crucible.model.FileRevisionExtraInfo FileRevisionExtraInfos}
 *
 */
public class FRXManager {
    /**
     * Every method goes through this, so all work shares the current thread's session.
     */
    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static FileRevisionExtraInfo getByPermaId(String permaId) {
        return getById(FileRevisionExtraInfo.getIdFromPermaId(permaId));
    }

    public static FileRevisionExtraInfo getById(Integer id) {
        // A null id, such as getIdFromPermaId may yield, returns null without a session lookup;
        // otherwise Session.get returns null when no row has that id.
        return (id == null) ? null : (FileRevisionExtraInfo) session().get(FileRevisionExtraInfo.class, id);
    }


    /**
     * Get an existing FileRevisionExtraInfo for the given file revision in the given review or create a new one and add it.
     *
     * @param fr
     * @param review
     * @return new or existing {@link FileRevisionExtraInfo} for the given revision in the given review.
     */
    public static FileRevisionExtraInfo createAndAddFRX(CrucibleRevision fr, Review review) {
        // Look up first, so a revision already in the review is returned unchanged rather than
        // stored twice.
        FileRevisionExtraInfo frx = getFRExtraInfo(fr, review.getId());
        if (frx == null) {
            frx = new FileRevisionExtraInfo(review, fr, new Date());
            // Saved before being added to the review's collection, so the in-memory review holds
            // the new record without a reload.
            session().save(frx);
            review.getFrxs().add(frx);
        }
        return frx;
    }

    public static FileRevisionExtraInfo getFRExtraInfo(CrucibleRevision fr, Integer reviewId) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx where frx.frr.review.id = :reviewId and frx.frr.fileRevision = :fr");
        q.setInteger("reviewId", reviewId);
        q.setEntity("fr", fr);
        // uniqueResult returns null when nothing matches and throws if more than one record exists
        // for the pair.
        return (FileRevisionExtraInfo) q.uniqueResult();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static boolean isInReview(CrucibleRevision fr, Integer reviewId) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx where frx.frr.review.id = :reviewId and (frx.frr.fileRevision = :fr or frx.fromRevision = :fr)");
        q.setInteger("reviewId", reviewId);
        q.setEntity("fr", fr);
        // Also counts the revision as present when it is a record's fromRevision; iterate stops at
        // the first match instead of loading the whole list.
        return q.iterate().hasNext();
    }

    public static List<FileRevisionExtraInfo> getFRExtraInfos(CrucibleRevision fr) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx where frx.frr.fileRevision = :fr");
        q.setEntity("fr", fr);
        return q.list();
    }

    public static
    List<FileRevisionExtraInfo> getFRExtraInfos(String path, Review review) {
        Query q = session().createQuery("select frx from FileRevisionExtraInfo frx where frx.frr.review = :review and frx.frr.fileRevision.spr.path = :path");
        q.setEntity("review", review);
        q.setString("path", path);
        return q.list();
    }

    public static void delete(FileRevisionExtraInfo frx){
        session().delete(frx);
    }

    @SuppressWarnings({"unchecked"})
    public static List getFRXs(Review r) {
        // A null date means no time filter, so the before flag has no effect.
        return getFRXs(r, null, false);
    }


    @SuppressWarnings({"unchecked"})
    public static List getFRXs(Review review, Date whenAdded, boolean before) {
        String qstr = "select frx from FileRevisionExtraInfo frx where frx.frr.review = :review";
        if (whenAdded != null) {
            // Only the comparison operator is spliced into the HQL, and the date is bound as a
            // parameter. Bounds are inclusive: before=true keeps records added at or before
            // whenAdded.
            qstr += " and frx.whenAdded " + (before ? "<=" : ">=") + " :timeStamp";
        }

        Query q = session().createQuery(qstr);
        q.setEntity("review", review);
        if (whenAdded != null) {
            q.setTimestamp("timeStamp", whenAdded);
        }
        List l = q.list();
        // Callers get a read-only view, so attempts to modify it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(l);
    }

    public static List<CrucibleRevision> getFileRevisions(Review review) {
        Query q = session().createQuery("select fr from FileRevisionExtraInfo frx, CrucibleRevision fr where frx.frr.review = :review and fr = frx.frr.fileRevision");
        q.setEntity("review", review);
        // Copied into a LinkedList and wrapped as checked, so the caller may modify it, but only
        // CrucibleRevision elements are accepted.
        return Collections.checkedList(new LinkedList<CrucibleRevision>(q.list()), CrucibleRevision.class);
    }

}
