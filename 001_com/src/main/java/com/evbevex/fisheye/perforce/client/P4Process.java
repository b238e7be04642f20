/*
 * Runs the p4 command line client as a child process. start() launches it, sends the input and
 * starts one thread for stdout and one for stderr. finish() must follow start(): it waits for the
 * exit, joins both threads, raises any failure of processOutput, and builds the status from stderr
 * or the exit code. cancel() may be called from another thread and makes finish() throw.
 */
package com.evbevex.fisheye.perforce.client;

import com.evbevex.fisheye.io.IOHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One run of the p4 command line client. start() launches it and writes the input, if any, to its
 * standard input; its output is handed to processOutput on a thread of its own. finish() waits up
 * to the timeout and returns null on success, else the error text (or the exit code), passed
 * through complete(). A failure of processOutput is thrown from finish().
 */
public abstract class P4Process {
    private final String[] args;
    private final String input;
    private final long timeout;
    private final String encoding;

    private Process process;
    private Thread outputThread;
    private Thread errorThread;
    /**
     * Collects all of stderr. Only finish() reads it, after the error thread is joined.
     */
    private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * Set on the output thread and read by finish(). volatile makes the write visible across
     * threads.
     */
    private volatile Throwable outputFailure;
    private volatile boolean cancelled;

    public P4Process(String[] args, String input, long timeout, String encoding) {
        this.args = args;
        this.input = input;
        this.timeout = timeout;
        // A null encoding falls back to UTF-8. The same value decodes stdout and stderr and
        // encodes the input.
        this.encoding = encoding == null ? "UTF-8" : encoding;
    }

    protected abstract void processOutput(InputStream is, String encoding) throws IOException, P4ClientException;

    protected String complete(String exitStatus) throws P4ClientException {
        return exitStatus;
    }

    public String getEncoding() {
        return encoding;
    }

    public void start() throws P4ClientException {
        try {
            process = new ProcessBuilder(args).start();
        } catch (IOException e) {
            throw new P4ClientException("Cannot run " + args[0] + ": " + e.getMessage(), e);
        }
        outputThread = new Thread("p4 output") {
            public void run() {
                try {
                    processOutput(process.getInputStream(), encoding);
                } catch (Throwable t) {
                    outputFailure = t;
                } finally {
                    IOHelper.close(process.getInputStream());
                }
            }
        };
        errorThread = new Thread("p4 errors") {
            public void run() {
                try {
                    IOHelper.copyStream(process.getErrorStream(), errors);
                } catch (IOException e) {
                    // the process went away
                }
            }
        };
        // Both readers start before stdin is written, so output is drained while input is sent. A
        // child blocked on a full output pipe would otherwise never read the rest of its input.
        outputThread.start();
        errorThread.start();
        OutputStream stdin = process.getOutputStream();
        try {
            if (input != null) {
                stdin.write(input.getBytes(encoding));
            }
        } catch (IOException e) {
            throw new P4ClientException("Cannot write to " + args[0] + ": " + e.getMessage(), e);
        } finally {
            // stdin is closed even when there is no input, so the process sees end of input rather
            // than waiting for more.
            IOHelper.close(stdin);
        }
    }

    public String finish() throws P4ClientException {
        int exit;
        try {
            // timeout is in milliseconds. On expiry the process is destroyed and finish throws
            // without joining the reader threads.
            if (!process.waitFor(timeout, TimeUnit.MILLISECONDS)) {
                process.destroy();
                throw new P4ClientException("p4 command timed out after " + timeout + " ms: " + Arrays.asList(args));
            }
            exit = process.exitValue();
            // The threads are joined after the exit, so all output has been processed and all
            // stderr collected before outputFailure and errors are checked.
            outputThread.join();
            errorThread.join();
        } catch (InterruptedException e) {
            process.destroy();
            throw new P4ClientException("p4 command interrupted", e);
        }
        // cancel() destroys the process, so waitFor returns. This check then reports the cancel
        // instead of the exit code.
        if (cancelled) {
            throw new P4ClientException("p4 command cancelled");
        }
        // RuntimeExceptions, including a visitor's VisitorException, are rethrown as they are.
        // P4ClientException is rethrown as it is. Anything else, such as an IOException, is
        // wrapped.
        if (outputFailure instanceof RuntimeException) {
            throw (RuntimeException) outputFailure;
        } else if (outputFailure instanceof P4ClientException) {
            throw (P4ClientException) outputFailure;
        } else if (outputFailure != null) {
            throw new P4ClientException(outputFailure.getMessage(), outputFailure);
        }
        String err;
        try {
            err = errors.toString(encoding).trim();
        } catch (IOException e) {
            // toString(encoding) can throw UnsupportedEncodingException. The bytes are then
            // decoded with the platform default.
            err = errors.toString().trim();
        }
        String status = null;
        // Stderr text wins over the exit code. Exit 1 with empty stderr gives "p4 exited with code
        // 1". Exit 0 with stderr "warning" gives "warning". Exit 0 and no stderr gives null.
        if (err.length() > 0) {
            status = err;
        } else if (exit != 0) {
            status = "p4 exited with code " + exit;
        }
        return complete(status);
    }

    public void cancel() {
        cancelled = true;
        // process is null before start(). Only the flag is set then, and finish() is not reached.
        if (process != null) {
            process.destroy();
        }
    }
}
