/*
 * Records, for each open Hibernate session, a RuntimeException created when the session opened, so
 * its stack trace shows where the session came from. sessionOpened and sessionClosed keep the map
 * current, and reportOpenSessions logs that trace for each session passed in that is still open.
 */
package com.evbevex.crucible.hibernate;

import com.evbevex.fisheye.logging.Logs;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

/**
 * SessionTracker is a utility class for tracking the open and closed states of a series of
 * Hibernate Session instances.
 */
public class SessionTracker {
    /**
     * The exceptions are never thrown; each one only captures the call stack at sessionOpened.
     */
    private Map<Session, RuntimeException> sessionCreationContexts =
            new HashMap<Session, RuntimeException>();

    public void sessionOpened(Session s) {
        sessionCreationContexts.put(s, new RuntimeException());
    }

    public void sessionClosed(Session s) {
        sessionCreationContexts.remove(s);
    }

    public void reportOpenSessions(Set<Session> sessions) {
        for (Session s : sessions) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Every session passed in must have been registered by sessionOpened.
            sessionCreationContexts.get(s).printStackTrace(pw);
            pw.close();
            Logs.APP_LOG.error("Session started at " + sw.toString() + " still open");
        }
    }
}
