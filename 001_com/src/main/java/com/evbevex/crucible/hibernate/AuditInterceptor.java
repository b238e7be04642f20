/*
 * A Hibernate interceptor that watches saves, dirty flushes and deletes of FileRevisionExtraInfo,
 * and flushes that change a Review's stateName. For each file revision affected, it saves a
 * CrucibleReindexMessage through the session and records the revision's repository name. After the
 * transaction completes, each recorded repository is asked for an incremental Crucible scan.
 * setSession must be called before any flush reaches updatedFrr, because the message save uses
 * that session.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.crucible.fisheye.CrucibleReindexMessage;
import com.evbevex.crucible.model.CrucibleRevision;
import com.evbevex.crucible.model.FileRevisionExtraInfo;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.CompareUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.Type;

public class AuditInterceptor extends EmptyInterceptor {
    private Session session;

    /**
     * Names of repositories with at least one queued reindex message, read by
     * afterTransactionCompletion.
     */
    private Set<String> repnames = new HashSet<String>();
    /**
     * For each review, the revisions already queued, so each revision produces one message per
     * review.
     */
    private final Map<Review,Set<CrucibleRevision>> changedRevisions = new LinkedHashMap<Review,Set<CrucibleRevision>>();


    public void setSession(Session session) {
        this.session = session;
    }


    /**
     * Returning false tells Hibernate that the state arrays were not modified.
     */
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type[] types){
        if (entity instanceof FileRevisionExtraInfo) {
            FileRevisionExtraInfo frx = (FileRevisionExtraInfo) entity;
            frxChanged(frx, propertyNames, currentState, previousState);
        }
        if (entity instanceof Review) {
            Review review = (Review) entity;
            reviewChanged(review, currentState, previousState, propertyNames);
        }
        return false;
    }

    /**
     * On delete there is no earlier state, so only the frr being removed is queued.
     */
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types){
        if (entity instanceof FileRevisionExtraInfo) {
            FileRevisionExtraInfo frx = (FileRevisionExtraInfo) entity;
            frxChanged(frx, propertyNames, state, null);
        }
    }

    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types) {
        if (entity instanceof FileRevisionExtraInfo) {
            FileRevisionExtraInfo frx = (FileRevisionExtraInfo) entity;
            frxChanged(frx, propertyNames, state, null);
        }

        return false;
    }

    /**
     * The Transaction argument is not inspected, so scans are requested however the transaction
     * ended. Repositories that cannot be found are logged and skipped.
     */
    public void afterTransactionCompletion(final Transaction transaction) {
        if (repnames.isEmpty()) {
            return;
        }
        RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
        for (String repname : repnames) {
            RepositoryHandle rh = rm.getRepository(repname);
            if (rh == null) {
                Logs.APP_LOG.warn("could not find repository " + repname);
                continue;
            }
            Logs.APP_LOG.debug("Requesting Crucible scan for " + rh.getName());
            rh.requestCrucibleIncrementalScan();
        }
    }

    /**
     * Only the stateName property matters here. With previousState null the old state counts as
     * null, so any non-null new state triggers a reindex.
     */
    private void reviewChanged(Review review, Object[] currentState, Object[] previousState, String[] propertyNames) {

        for (int i = 0; i < propertyNames.length; i++) {
            String prop = propertyNames[i];
            if ("stateName".equals(prop)) {

                String newState = (String) currentState[i];
                String prevState = previousState == null ? null : (String) previousState[i];

                if (!CompareUtil.equals(newState, prevState)) {
                    reviewStateChanged(review);
                }
            }
        }
    }

    /**
     * The frr property holds another FileRevisionExtraInfo. When it changes from A to B, B and
     * then A are both queued, so the revisions linked before and after the change are both
     * reindexed.
     */
    private void frxChanged(FileRevisionExtraInfo frx, String[] propertyNames, Object[] currentState, Object[] previousState) {
        Review review = frx.getReview();

        for (int i = 0; i < propertyNames.length; i++) {
            String prop = propertyNames[i];
            if ("frr".equals(prop)) {

                updatedFrr(review, (FileRevisionExtraInfo) currentState[i]);
                if (previousState != null) {
                    updatedFrr(review, (FileRevisionExtraInfo) previousState[i]);
                }
            }
        }
    }


    /**
     * A state change queues every frx of the review, passing each frx itself rather than its frr.
     */
    private void reviewStateChanged(Review review) {
        for (FileRevisionExtraInfo frx : review.getFrxs()) {
            updatedFrr(review, frx);
        }
    }

    /**
     * A null frr, review or file revision is logged and ignored. A source with no matching
     * repository is ignored silently, without queuing a message.
     */
    private void updatedFrr(Review review, FileRevisionExtraInfo frr) {

        if (frr == null) {
            Logs.APP_LOG.warn("FRX has null frr");
            return;
        }
        if (review == null) {
            Logs.APP_LOG.warn("FRX has null review");
            return;
        }

        CrucibleRevision fr = frr.getFileRevision();
        if (fr == null) {
            Logs.APP_LOG.warn("frr had null file revision");
            return;
        }

        String sourceName = fr.getSourceName();

        RepositoryHandle r = AppConfig.getsConfig().getRepositoryManager().getRepository(sourceName);
        if (r == null) {
            return;
        }

        // been here before?
        Set<CrucibleRevision> alreadySeen = changedRevisions.get(review);
        if (alreadySeen == null) {
            alreadySeen = new HashSet<CrucibleRevision>();
            changedRevisions.put(review, alreadySeen);
        }

        // For example, two frx that point at the same revision in one review queue a message only
        // for the first; the second returns here.
        if (alreadySeen.contains(fr)) return;

        alreadySeen.add(fr);

        if (Logs.APP_LOG.isDebugEnabled()) {
            Logs.APP_LOG.debug("log fr update " + review.getPermaId() +" "+ sourceName +" "+ fr.getPath() +" "+ fr.getRevision());
        }


        // A name is recorded only after its revision passes the duplicate check, so repnames
        // contains only repositories with queued messages.
        repnames.add(sourceName);

        CrucibleReindexMessage update = new CrucibleReindexMessage();
        update.setReviewId(review.getId());
        update.setFileRevision(fr);
        // If setSession was never called, session is null and this line throws
        // NullPointerException.
        session.save(update);
    }

}
