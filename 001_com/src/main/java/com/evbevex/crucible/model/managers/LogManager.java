package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.LogItem;
import com.evbevex.crucible.model.StateChangeLog;
import com.evbevex.fisheye.logging.Logs;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Writes the activity log and each review's state history, in the caller's transaction.
 */
public class LogManager {

    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static void log(String message) {
        Logs.APP_LOG.info(message);
        session().save(new LogItem(message));
    }

    /**
     * Closes the review's current state record and opens one for the new state.
     */
    public static void logStateChange(String newState, Integer reviewId) {
        Date now = new Date();
        Query q = session().createQuery("from StateChangeLog log where log.reviewId = :reviewId and log.superseded is null");
        q.setParameter("reviewId", reviewId);
        for (StateChangeLog current : (List<StateChangeLog>) q.list()) {
            current.setSuperseded(now);
        }
        session().save(new StateChangeLog(reviewId, newState, now));
    }

    /**
     * The review's state records, oldest first unless newestFirst.
     */
    public static List<StateChangeLog> getStateChanges(Integer reviewId, boolean newestFirst) {
        Query q = session().createQuery("from StateChangeLog log where log.reviewId = :reviewId order by log.timeStamp "
                + (newestFirst ? "desc" : "asc") + ", log.id " + (newestFirst ? "desc" : "asc"));
        q.setParameter("reviewId", reviewId);
        return q.list();
    }
}
