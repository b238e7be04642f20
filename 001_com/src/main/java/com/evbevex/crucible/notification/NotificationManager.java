/*
 * Records review events as notifications and sends immediate emails in the background. Each note*
 * method builds a Notification subclass, saves it and calls doNotify, so recipients are created in
 * the caller's session and transaction. After startNotifier, a java.util.Timer runs
 * processNotifications every second on its own thread. Each run emails every recipient whose email
 * schedule is IMMEDIATE in one transaction, then closes its session. stopNotifier, also called
 * when the bean is destroyed, cancels the timer and waits for a run in progress. The query methods
 * return recipients or stored notifications newest first.
 */
package com.evbevex.crucible.notification;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.Comment;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Review;
import com.evbevex.fisheye.config.SpringContext;
import com.evbevex.fisheye.logging.Logs;

import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PreDestroy;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.stereotype.Service;

@Service("notificationManager")
public class NotificationManager {

    /**
     * Fetches this service from the Spring context by bean name, for callers that do not have it
     * injected.
     */
    public static NotificationManager getInstance() {
        return (NotificationManager) SpringContext.getComponent("notificationManager");
    }

    /**
     * Notification type codes that subclasses return from getType; StateNotification returns
     * TYPE_STATE_CHANGE, which is 1.
     */
    public static final Integer TYPE_NONE = new Integer(0);
    public static final Integer TYPE_STATE_CHANGE = new Integer(1);
    public static final Integer TYPE_GENERAL = new Integer(2);
    public static final Integer TYPE_REVIEWER_COMPLETE = new Integer(3);
    public static final Integer TYPE_ALL_COMPLETE = new Integer(4);
    public static final Integer TYPE_COMMENTED = new Integer(5);
    public static final Integer TYPE_REPLIED = new Integer(6);
    public static final Integer TYPE_ALL_NO_LONGER_COMPLETE = new Integer(7);
    public static final Integer TYPE_REVIEWER_INCOMPLETE = new Integer(8);

    /**
     * Milliseconds both before the first run and between runs.
     */
    private static final long TIMER_INTERVAL = 1000;
    private Timer timer = null;
    /**
     * Volatile so the wait loop in stopNotifier sees changes made by the timer thread. It is true
     * only while a run is in progress.
     */
    private volatile boolean processing = false;


    public synchronized boolean isRunning() {
        return processing;
    }

    /**
     * Has no effect while a timer already exists. Exceptions from a run are caught and logged,
     * because an uncaught exception would end the Timer thread and stop all later runs.
     */
    public synchronized void startNotifier() {
        if (timer == null) {
            timer = new Timer("Notifier");
            TimerTask noteRunner = new TimerTask() {
                @Override
                public void run() {
                    try {
                        processing = true;
                        processNotifications();
                    } catch (Exception e) {
                        Logs.APP_LOG.error("Error while processing notifications: ", e);
                    } finally {
                        processing = false;
                    }
                }
            };
            // Fixed-delay scheduling: the first run is one second after start, and each later run
            // begins one second after the previous one was due.
            timer.schedule(noteRunner, TIMER_INTERVAL, TIMER_INTERVAL);
            Logs.APP_LOG.info(NotificationManager.class + " started.");
        }
    }

    /**
     * Timer.cancel stops future runs but not one already running, so this polls every 250 ms until
     * processing clears. The monitor is held while it waits. Resetting timer to null lets
     * startNotifier start again.
     */
    public synchronized void stopNotifier() {
        Logs.APP_LOG.debug("Stopping " + NotificationManager.class);
        if (timer != null) {
            timer.cancel();
            try {
                while (processing) {
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                // interrupted while waiting; stop anyway
            }

        }
        timer = null;
        Logs.APP_LOG.debug(NotificationManager.class + " successfully stopped");
    }

    @SuppressWarnings({"unchecked"})
    private void processNotifications() {
        try {
            Logs.CRUC_NTF_LOG.debug("Processing notifications");
            Query q = session().createQuery("from Recipient where email = :email");
            q.setInteger("email", DeliverySchedule.IMMEDIATE);
            List<Recipient> recipients = q.list();

            if (!recipients.isEmpty()) {
                HibernateUtil.beginTransaction();
                for (Recipient r : recipients) {
                    // emailNotification sets the recipient's email to SENT, and once committed,
                    // later runs do not select it again.
                    r.emailNotification();
                }
                HibernateUtil.commitTransaction();
            }
        } finally {
            HibernateUtil.rollbackTransaction();
            HibernateUtil.closeSession();
        }
    }

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    /**
     * At most numResults of the user's recipients, highest id first.
     */
    public List getRssNotifications(CrucibleUser user, int numResults) {
        Query q = session().createQuery("from Recipient where user = :user order by id desc");
        q.setEntity("user", user);
        q.setMaxResults(numResults);
        return q.list();
    }

    public List getRecentNotifications(Date since, int limit) {
        // Only notifications created strictly after since, newest first, up to limit.
        Query q = session().createQuery("from NotificationStore where createDate > :date order by id desc");
        q.setMaxResults(limit);
        q.setTimestamp("date", since);
        return q.list();
    }

    public List getLatestNotifications(int limit) {
        Query q = session().createQuery("from NotificationStore order by id desc");
        q.setMaxResults(limit);
        return q.list();
    }

    public List getLatestNotifications(CrucibleUser user, int limit) {
        // Only notifications on reviews where the user is a participant, highest id first.
        Query q = session().createQuery("select note from NotificationStore note, ReviewParticipant rp where note.review = rp.ruc.review and rp.ruc.user = :user order by note.id desc");
        q.setMaxResults(limit);
        q.setEntity("user", user);
        return q.list();
    }

    public void noteStateChange(Review review, CrucibleUser user) {
        Notification note = new StateNotification(user, review);
        // The notification is saved before doNotify so the recipients it creates point to a
        // persisted notification.
        session().save(note);
        note.doNotify();
    }

    @PreDestroy
    public void onDestroy() {
        stopNotifier();
    }

    public void noteGeneralMsg(Review review, CrucibleUser user, CrucibleUser to, String message) {
        Notification note = new GeneralNotification(user, review, message);
        session().save(note);
        // With no addressee the recipients come from the notified roles. Otherwise only to is
        // notified, with no active or own-action checks.
        if (to == null)
            note.doNotify();
        else
            note.doNotify(to);
    }

    public void noteReviewerComplete(Review review, CrucibleUser user) {
        Notification note = new CompletedNotification(user, review);
        session().save(note);
        note.doNotify();
    }

    public void noteAllComplete(Review review, CrucibleUser user) {
        Notification note = new AllCompletedNotification(user, review);
        session().save(note);
        note.doNotify();
    }

    public void noteAllNoLongerComplete(Review review, CrucibleUser user) {
        Notification note = new AllNoLongerCompletedNotification(user, review);
        session().save(note);
        note.doNotify();
    }

    public void noteCommented(Review review, Comment comment) {
        // Comments on a review in a draft state create no notification and no recipients.
        if (!review.getState().isDraftState()) {
            Notification note = new CommentNotification(review, comment);
            session().save(note);
            note.doNotify();
        }
    }

    public void noteReplied(Review review, Comment comment, Comment reply) {
        // Replies on a review in a draft state create no notification either.
        if (!review.getState().isDraftState()) {
            Notification note = new ReplyNotification(review, comment, reply);
            session().save(note);
            note.doNotify();
        }
    }

    public void noteReviewerIncomplete(Review review, CrucibleUser user) {
        Notification note = new UncompletedNotification(user, review);
        session().save(note);
        note.doNotify();
    }

    public void deleteNotifications(Review review) {
        // Recipients are deleted first because this subquery finds their notifications by review;
        // deleting the notifications first would leave it empty. These bulk deletes run directly
        // in the database and do not update objects already loaded in the session.
        Query q = session().createQuery("delete Recipient recipient where recipient.NoteStore in (select notification from NotificationStore notification where notification.review = :review)");
        q.setEntity("review", review);
        q.executeUpdate();
        q = session().createQuery("delete NotificationStore notification where notification.review = :review");
        q.setEntity("review", review);
        q.executeUpdate();
    }
}
