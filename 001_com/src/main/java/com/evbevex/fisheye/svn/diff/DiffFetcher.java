/*
 * Computes diff information for log messages on a background thread while the scanner consumes
 * results in its own order. processMessages queues messages and wakes the worker. run() takes one
 * at a time, processes it outside the lock, and files the result or the failure under its revision
 * number. getMessageInfo blocks until that revision's entry appears, then removes it, so each
 * entry is handed out once. All shared state is guarded by this object's monitor. stopProcessing
 * empties the queue and maps and wakes every waiter.
 */
package com.evbevex.fisheye.svn.diff;

import com.evbevex.fisheye.logging.Logs;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;
import java.util.LinkedList;

import org.tigris.subversion.javahl.LogMessage;

/**
 * Runs a DiffProcessor on its own thread ahead of the scanner: the messages handed over are
 * processed in order, and each result is kept until the scanner asks for it.
 */
public class DiffFetcher implements Runnable {
    /**
     * Read by run() without locking, so it must be set before the thread starts.
     */
    private DiffProcessor processor;
    private final LinkedList<LogMessage> pending = new LinkedList<LogMessage>();
    private final Long2ObjectMap<MessageInfo> results = new Long2ObjectOpenHashMap<MessageInfo>();
    private final Long2ObjectMap<SvnDiffException> failures = new Long2ObjectOpenHashMap<SvnDiffException>();
    private boolean stopped = false;

    public void setProcessor(DiffProcessor processor) {
        this.processor = processor;
    }

    public synchronized void processMessages(LogMessage[] messages) {
        // notifyAll wakes the worker thread blocked in run() on an empty queue.
        pending.addAll(Arrays.asList(messages));
        notifyAll();
    }

    public void run() {
        while (true) {
            LogMessage message;
            // The lock is held only to take a message; processing happens outside it, so producers
            // and waiting consumers are not blocked meanwhile.
            synchronized (this) {
                while (pending.isEmpty() && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Reached with stopped set or a message available; stopping wins even if messages
                // remain.
                if (stopped) {
                    return;
                }
                message = pending.removeFirst();
            }
            MessageInfo info = null;
            SvnDiffException failure = null;
            try {
                info = processor.processMessage(message);
            } catch (SvnDiffException e) {
                failure = e;
            } catch (RuntimeException e) {
                Logs.APP_LOG.error("Problem fetching diffs for revision " + message.getRevisionNumber(), e);
                failure = new SvnDiffException("Problem fetching diffs for revision " + message.getRevisionNumber(), e);
            }
            synchronized (this) {
                if (failure != null) {
                    // Keyed by revision number, so a second message with the same revision
                    // replaces an unclaimed earlier entry.
                    failures.put(message.getRevisionNumber(), failure);
                } else {
                    results.put(message.getRevisionNumber(), info);
                }
                // Wakes every getMessageInfo caller; each rechecks whether its own revision has
                // arrived.
                notifyAll();
            }
        }
    }

    /**
     * Waits for the message's result; null once processing was stopped.
     */
    public synchronized MessageInfo getMessageInfo(LogMessage message) throws SvnDiffException {
        long rev = message.getRevisionNumber();
        // The loop handles wakeups meant for other revisions as well as spurious ones.
        while (!results.containsKey(rev) && !failures.containsKey(rev) && !stopped) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new SvnDiffException("Interrupted waiting for the diffs of revision " + rev, e);
            }
        }
        if (failures.containsKey(rev)) {
            // Failures are checked first and removed, so a failed revision throws once and a later
            // call waits again.
            throw failures.remove(rev);
        }
        // null when stopped before a result arrived, or when processMessage itself returned null.
        return results.remove(rev);
    }

    /**
     * Ends the thread once the message in hand is done; the messages not yet processed are dropped.
     */
    public synchronized void stopProcessing() {
        // A message being processed right now still finishes, and its result is stored after this
        // clear.
        stopped = true;
        pending.clear();
        results.clear();
        failures.clear();
        notifyAll();
    }
}
