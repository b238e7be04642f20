/*
 * Holds the process-wide Hibernate SessionFactory and gives each thread its own Session and
 * Transaction through thread locals. setUp builds the factory from Config.configDB under LOCK and
 * then seeds default data. currentSession opens a session lazily per thread and records it in a
 * shared set, closeSession removes it, and the begin/commit/rollback methods keep the thread's
 * Transaction in step. destroy clears isRunning, waits up to 20 seconds for open sessions to
 * drain, then shuts down HSQLDB and closes the factory. Callers pair beginTransaction with
 * commitTransaction or rollbackTransaction and end with closeSession, as the init helpers here do.
 */
package com.evbevex.crucible.hibernate;

import com.atlassian.crucible.spi.rpc.DatabaseWideConditionalGet;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.model.managers.impl.DefaultProjectManager;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.logging.Logs;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.stat.SessionStatistics;

/**
 * Provides sessions to the db and manages committing and rolling back of thread-local transactions
 * in a thread safe manner.
 */
public class HibernateUtil {
    /**
     * Sessions and transactions are per thread; the shared statics below are changed only while
     * holding LOCK.
     */
    private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();
    private static final ThreadLocal<Transaction> threadTransaction = new ThreadLocal<Transaction>();
    private static final Object LOCK = new Object();
    private static SessionFactory sessionFactory;
    /**
     * Kept so that shutdownHSQLDB can open a raw connection to the same database.
     */
    private static Configuration cfg;

    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * volatile so isRunning() can read the flag without taking LOCK.
     */
    private static volatile boolean isRunning = false;

    /**
     * Every session opened by currentSession and not yet closed, across all threads; destroy waits
     * for this set to empty.
     */
    private static final Set<Session> sessions = new HashSet<Session>();

    /*
        Debugging aid: set to a new SessionTracker to record where open sessions were created.
    */
    private static final SessionTracker debugTracker = null;

    /**
     * Only the first call while not running builds the database, but every call reloads users,
     * because that step is outside the check.
     */
    public static void setUp() throws CruDBException {
        synchronized (LOCK) {
            if (!isRunning) {
                setUp(null);
                isRunning = true;
            }
        }

        loadFEUsersToCrucible();
    }

    /**
     * Runs in its own transaction and closes the session afterwards. The rollback in finally does
     * nothing after a successful commit, because commitTransaction clears the thread's
     * transaction.
     */
    private static void loadFEUsersToCrucible() throws CruDBException {
        try {
            HibernateUtil.beginTransaction();
            if (AppConfig.getsConfig().getUserManager() != null) {
                // Bounce them into the database
                new CrucibleUserManager().getUsers();
            }
            HibernateUtil.commitTransaction();
        } catch (Throwable ex) {
            Logs.APP_LOG.error("Crucible Database initialization failed.", ex);
            throw new CruDBException(ex);
        }
        finally {
            HibernateUtil.rollbackTransaction();
            HibernateUtil.closeSession();            
        }
    }


    /**
     * Sets up all DB access. Specifically, it will:
     * <p/>
     * - create a config object - create a HSQL (embedded) instance
     *
     * @throws CruDBException if we have a problem setting up.
     */
    public static void setUp(Properties feprops) throws CruDBException {
        // Holding LOCK keeps concurrent setUp or currentSession calls from seeing a half-built
        // factory. createLazyData runs after isRunning is set because it opens a session through
        // currentSession, which refuses to open one while not running.
        synchronized (LOCK) {
            try {
                cfg = Config.configDB(feprops);
                sessionFactory = cfg.buildSessionFactory();
                isRunning = true;
            } catch (Throwable ex) {
                Logs.APP_LOG.error("Crucible Database setup failed.", ex);
                throw new CruDBException(ex);
            }

            createLazyData();
        }
    }


    /**
     * Calls the permission scheme and default project managers inside one transaction, committed
     * before the session is closed.
     */
    private static void createLazyData() throws CruDBException {
        try {
            HibernateUtil.beginTransaction();
            UserActionManager.checkAndCreateDefaultPS();
            ProjectManager pm = new DefaultProjectManager();
            pm.getDefaultProject();
            HibernateUtil.commitTransaction();
        } catch (Throwable ex) {
            Logs.APP_LOG.error("Crucible Database initialization failed.", ex);
            throw new CruDBException(ex);
        }
        finally {
            HibernateUtil.rollbackTransaction();
            HibernateUtil.closeSession();
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Opens a separate raw connection only to send SHUTDOWN, and does nothing when no
     * configuration is stored.
     */
    private static void shutdownHSQLDB() throws SQLException, ClassNotFoundException {
        if (cfg != null) {
            Connection conn = Config.getConnection(cfg);
            Statement st = conn.createStatement();
            st.execute("SHUTDOWN");
            conn.close();
        }
    }

    private static boolean anySessionsActive() {
        synchronized (LOCK) {
            return !sessions.isEmpty();
        }
    }

    public static boolean isCurrentSession() {
        return threadSession.get() != null;
    }

    /**
     * Get the current session for this Thread.
     *
     * @return the session for this thread
     * @throws HibernateException if Hibernate has been shutdown
     */
    public static Session currentSession() throws HibernateException {
        // Fast path without locking: a thread that already has a session reuses it.
        Session s = threadSession.get();
        if (s == null) {
            // The running check and openSession happen under LOCK, so destroy cannot close the
            // factory between them.
            synchronized (LOCK) {
                if (!isRunning()) {
                    throw new HibernateException("Hibernate has been shutdown");
                }

                // The audit interceptor is wrapped by the conditional-get interceptor and then
                // given its session, which only exists once openSession returns.
                AuditInterceptor i = new AuditInterceptor();
                s = sessionFactory.openSession(new DatabaseWideConditionalGet.HibernateUpdateInterceptor(i));
                i.setSession(s);

                threadSession.set(s);
                sessions.add(s);

                if (debugTracker != null) debugTracker.sessionOpened(s);
            }
        }
        return s;
    }

    /**
     * When the thread has no session this only clears the thread local. An open transaction is not
     * committed here.
     */
    public static void closeSession() throws HibernateException {
        Session s = threadSession.get();
        if (s != null) {
            s.close();

            synchronized (LOCK) {
                sessions.remove(s);
                if (debugTracker != null) debugTracker.sessionClosed(s);
            }
        }
        threadSession.set(null);
    }

    /**
     * Commits the thread's work and starts a new transaction on the same session.
     */
    public static void bounceTransaction() {
        commitTransaction();
        beginTransaction();
    }

    private static void logSessionStats(Session s) {
        if (Logs.APP_LOG.isDebugEnabled()) {
            SessionStatistics stats = s.getStatistics();
            Logs.APP_LOG.debug("Session: collections: " + stats.getCollectionCount() + ", Entities: " + stats.getEntityCount());
        }
    }

    /**
     * Start a transaction associated with this thread. The transaction will be started against the session that is
     * returned by currentSession()
     */
    public static void beginTransaction() {
        // A new transaction begins only when the thread has none or its last one has finished; a
        // repeated call inside one transaction reuses it.
        Transaction tx = threadTransaction.get();
        if (tx == null || tx.wasCommitted() || tx.wasRolledBack()) {
            tx = currentSession().beginTransaction();
            threadTransaction.set(tx);
        }
    }

    /**
     * commits the current transaction; on failure rolls back and closes the session
     */
    public static void commitTransaction() {
        Transaction tx = threadTransaction.get();
        try {
            if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
                tx.commit();
            }
        } catch (HibernateException he) {
            // On failure, each cause in the chain is logged with its index, the transaction is
            // rolled back and the session closed so the thread starts fresh, and then the
            // exception is rethrown.
            int i = 0;
            for (Throwable t = he; t != null; t = t.getCause()) {
                Logs.APP_LOG.error("Commit fail msg-" + i++ + ":" + t.getMessage());
            }
            Logs.APP_LOG.error("Commit failed rolling back.", he);
            rollbackTransaction();
            closeSession();
            throw he;
        } finally {
            // Cleared on success as well, so a following rollbackTransaction finds nothing to
            // undo.
            threadTransaction.set(null);
        }
    }

    /**
     * rolls back the current transaction
     */
    public static void rollbackTransaction() {
        Transaction tx = threadTransaction.get();
        try {
            // Only undoes a transaction that is still open, which lets it follow a commit in a
            // finally block.
            if (tx != null && !tx.wasCommitted() && !tx.wasRolledBack()) {
                tx.rollback();
            }

        } finally {
            threadTransaction.set(null);
        }
    }

    /**
     * This will shut down the datastore classes, and DB.
     */
    public static boolean destroy() {
        // Clearing the flag first stops currentSession from opening new sessions while the
        // existing ones drain.
        isRunning = false;
        Logs.APP_LOG.info("Shutting down Crucible DB.");

        // Polls every 500 ms for at most 20 s; on timeout or interrupt it goes on to shut down
        // with sessions still open.
        long closePauseTime = 500;
        long closeAttemptTimeout = 20000;
        long stopTryingAt = System.currentTimeMillis() + closeAttemptTimeout;

        while (anySessionsActive()) {
            if (System.currentTimeMillis() > stopTryingAt) {
                Logs.APP_LOG.error("Timed out waiting on " + sessions.size() + " sessions to close, forcing shutdown");
                if (debugTracker != null) {
                    debugTracker.reportOpenSessions(sessions);
                }
                break;
            }
            Logs.APP_LOG.info("Stopping Crucible DB, waiting for " + sessions.size() + " sessions to close.");

            try {
                Thread.sleep(closePauseTime);
            } catch (InterruptedException ex) {
                break;
            }
        }

        synchronized (LOCK) {
            try {
                shutdownHSQLDB();
            } catch (SQLException e) {
                Logs.APP_LOG.warn("Unexpected problem shutting down HSQLDB", e);
            } catch (ClassNotFoundException e) {
                Logs.APP_LOG.warn("Unexpected problem shutting down HSQLDB", e);
            } finally {
                if (sessionFactory != null) {
                    sessionFactory.close();
                    sessionFactory = null;
                }

                cfg = null;
                isRunning = false;
            }
        }

        return true;
    }

    /**
     * If this thread does *not* currently have a DB transaction running then start one on this thread.
     */
    public static void ensureTransaction() {
        Transaction tx = threadTransaction.get();

        // Decides by isActive rather than by the committed and rolled-back flags that
        // beginTransaction checks.
        if (tx == null || !tx.isActive()) {
            tx = currentSession().beginTransaction();
            threadTransaction.set(tx);
        }
    }

}
