/*
 * A Spring service that brings up the Crucible persistence layer when the container starts and
 * tears it down when it stops. startup runs initalize first, which sets up Hibernate, creates the
 * UserActionManager and adds a JVM shutdown hook once, and only then starts the notifier. stop
 * reverses the order, stopping the notifier before closing the session and destroying Hibernate.
 */
package com.evbevex.crucible.fisheye;

import com.evbevex.crucible.hibernate.CruDBException;
import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.managers.UserActionManager;
import com.evbevex.crucible.notification.NotificationManager;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.crucible.CrucibleBridge;
import com.evbevex.fisheye.logging.Logs;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service("crucibleBridge")
public class CrucibleBridgeImplementation implements CrucibleBridge {
    @Resource(name = "notificationManager")
    private NotificationManager notificationManager;

    public void setNotificationManager(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    private static boolean isShutdownHookAdded = false;

    /**
     * Safe to call repeatedly because it is synchronized. Hibernate setup runs on every call,
     * while the flag limits the shutdown hook to one registration. A CruDBException is rethrown as
     * ConfigException so startup fails.
     */
    public static synchronized void initalize() throws ConfigException {
        try {
            HibernateUtil.setUp();

            // create the UserActionManager instance up front
            UserActionManager.getInstance();
        } catch (CruDBException e) {
            throw new ConfigException(e);
        }

        if (!isShutdownHookAdded) {
            // The hook destroys Hibernate when the JVM exits, even if stop is never called.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    HibernateUtil.destroy();
                }

            });
            isShutdownHookAdded = true;
        }
    }

    @PostConstruct
    public void startup() throws ConfigException {
        Logs.CONSOLE.info("Starting CrucibleBridge");
        initalize();

        // The notifier is reached only if initalize did not throw.
        notificationManager.startNotifier();
    }

    @PreDestroy
    public void stop() {
        Logs.CONSOLE.info("Stopping CrucibleBridge");
        // The notifier is stopped before the session is closed and Hibernate is destroyed.
        notificationManager.stopNotifier();

        HibernateUtil.closeSession();
        HibernateUtil.destroy();
    }
}
