/*
 * Collects cleanup actions and runs them in reverse order of registration when disposeAll is
 * called. A failing action is logged and the rest still run. A per-thread stack of disposers lets
 * code reach the innermost active one through threadInstance. The with method pushes a disposer,
 * runs the task, then pops and disposes it.
 */
package com.evbevex.fisheye.util;

import com.evbevex.fisheye.logging.Logs;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Use this to put Disposables on, and when you're done with your useage,
 * call disposeAll();
 */
public class Disposer {

    /**
     * Newest first, so disposal runs in LIFO order.
     */
    private final LinkedList<Disposable> mDisposables = new LinkedList<Disposable>();

    /**
     * Convenience for calling delete on a File later
     */
    public void deleteFileOnDispose(final File file) {
        add(new Disposable() {
            public void dispose() throws Exception {
                file.delete();
            }
        });
    }


    /**
     * Closes the given inputstream when this disposer is disposed.
     */
    public void closeOnDispose(final InputStream in) {
        add(new Disposable() {
            public void dispose() throws Exception {
                in.close();
            }
        });
    }

    public void disposeOnDispose(final Disposer disposer) {
        add(new Disposable() {
            public void dispose() throws Exception {
                // A nested disposer is emptied when this one is disposed.
                disposer.disposeAll();
            }
        });
    }

    public void add(Disposable d) {
        // Adding at the front makes later registrations dispose before earlier ones.
        mDisposables.addFirst(d);
    }

    /**
     * Clearing afterwards makes a second call a no-op, including the one from finalize.
     */
    public void disposeAll() {
        for (Disposable d : mDisposables) {
            try {
                d.dispose();
            }
            catch (Exception e) {
                Logs.APP_LOG.warn("error during disposal", e);
            }
        }
        mDisposables.clear();
    }

    protected void finalize() throws Throwable {
        disposeAll();
        super.finalize();
    }

    /**
     * Each thread gets its own stack; the last element is the innermost disposer.
     */
    private static final ThreadLocal<LinkedList<Disposer>> mPerThreadStack = new ThreadLocal<LinkedList<Disposer>>() {
        protected LinkedList<Disposer> initialValue() {
            return new LinkedList<Disposer>();
        }
    };

    /**
     *  throws IllegalStateException if there is not active disposer instance
     * @return the current thread's Disposer instance
     */
    public static Disposer threadInstance() {
        LinkedList<Disposer> stack = mPerThreadStack.get();
        if (stack.isEmpty())
            throw new IllegalStateException("a disposer has not been initialized for this thread");
        // Gives the most recently pushed disposer still on the stack.
        return stack.getLast();
    }

    public static Disposer pushThreadInstance() {
        LinkedList<Disposer> stack = mPerThreadStack.get();
        Disposer d = new Disposer();
        stack.addLast(d);
        return d;
    }

    public static void popThreadInstance() {
        LinkedList<Disposer> stack = mPerThreadStack.get();
        if (stack.isEmpty())
            throw new IllegalStateException("a disposer has not been initialized for this thread");
        Disposer disposer = stack.removeLast();
        // Removing a disposer from the stack also runs all its actions.
        disposer.disposeAll();
    }

    public static void with(Runnable runnable) {
        Disposer.pushThreadInstance();
        try
        {
            runnable.run();
        }
        finally
        {
            // Runs in finally, so the pushed disposer is popped and disposed even when the task
            // throws.
            Disposer.popThreadInstance();
        }
    }
}
