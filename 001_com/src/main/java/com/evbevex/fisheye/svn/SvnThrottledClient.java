/*
 * Wraps a JavaHL SVNClient for one named repository. Before each remote call it waits on that
 * repository's Throttle, and it rethrows any ClientException as a RepositoryClientException whose
 * message names the repository and the URL. Most methods follow the same order: throttle.apply(),
 * then the delegated call, then wrap() on failure. Callers therefore see only the wrapper's
 * exception type. streamFileContent differs: an IOException in the cause chain is rethrown as is.
 * cancel() asks the client to abort its current operation, and if that fails it logs a warning
 * rather than throwing.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryClientException;
import com.evbevex.fisheye.util.Throttle;

import java.io.IOException;
import java.io.OutputStream;

import org.tigris.subversion.javahl.BlameCallback;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.DirEntry;
import org.tigris.subversion.javahl.Info2;
import org.tigris.subversion.javahl.LogMessage;
import org.tigris.subversion.javahl.PropertyData;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;

/**
 * A Subversion client whose every call first waits on the repository's throttle. Client errors
 * come out as RepositoryClientException.
 */
public class SvnThrottledClient {
    /**
     * Used only in error and log text, to tell repositories apart.
     */
    private final String name;
    private final SVNClient client;
    private final Throttle throttle;
    private final long commandTimeout;

    public SvnThrottledClient(String name, SVNClient client, Throttle throttle, long commandTimeout) {
        this.name = name;
        this.client = client;
        this.throttle = throttle;
        this.commandTimeout = commandTimeout;
    }

    /**
     * Builds a message such as "Subversion error in repository R at U: msg". It keeps e as the
     * cause, so the JavaHL stack trace is not lost.
     */
    private RepositoryClientException wrap(String url, ClientException e) {
        return new RepositoryClientException("Subversion error in repository " + name + " at " + url + ": " + e.getMessage(), e);
    }

    public LogMessage[] logMessages(String url, Revision start, Revision end, boolean stopOnCopy, boolean discoverPaths) throws RepositoryClientException {
        // The throttle is applied before the try block, so only failures of the client call itself
        // are converted by wrap().
        throttle.apply();
        try {
            return client.logMessages(url, start, end, stopOnCopy, discoverPaths);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    /**
     * Same as the overload above, but passes limit through to JavaHL to cap the number of log
     * messages returned.
     */
    public LogMessage[] logMessages(String url, Revision start, Revision end, boolean stopOnCopy, boolean discoverPaths, long limit) throws RepositoryClientException {
        throttle.apply();
        try {
            return client.logMessages(url, start, end, stopOnCopy, discoverPaths, limit);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    public Info2[] info2(String url, Revision revision, Revision pegRevision, boolean recurse) throws RepositoryClientException {
        throttle.apply();
        try {
            return client.info2(url, revision, pegRevision, recurse);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    public DirEntry[] list(String url, Revision revision, Revision pegRevision, boolean recurse) throws RepositoryClientException {
        throttle.apply();
        try {
            return client.list(url, revision, pegRevision, recurse);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    public PropertyData[] revProperties(String url, Revision revision) throws RepositoryClientException {
        throttle.apply();
        try {
            return client.revProperties(url, revision);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    public PropertyData[] properties(String url, Revision revision, Revision pegRevision) throws RepositoryClientException {
        throttle.apply();
        try {
            return client.properties(url, revision, pegRevision);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    /**
     * Takes a local path rather than a URL, and passes that path to wrap() where the URL would
     * otherwise appear.
     */
    public PropertyData[] properties(String path) throws RepositoryClientException {
        try {
            return client.properties(path);
        } catch (ClientException e) {
            throw wrap(path, e);
        }
    }

    /**
     * A failure writing to out comes out as that IOException.
     */
    public void streamFileContent(String url, Revision revision, OutputStream out) throws RepositoryClientException, IOException {
        throttle.apply();
        try {
            // The same revision serves as both peg and operative revision, and 8192 is the buffer
            // size handed to JavaHL.
            client.streamFileContent(url, revision, revision, 8192, out);
        } catch (ClientException e) {
            // Walks the whole cause chain and rethrows the first IOException found. A failing
            // output stream (for example a closed socket under out) is then reported as an I/O
            // error, not as a repository error.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                }
            }
            // Only when no IOException sits anywhere in the chain is the failure treated as a
            // Subversion error.
            throw wrap(url, e);
        }
    }

    public void blame(String url, Revision pegRevision, Revision start, Revision end, BlameCallback callback) throws RepositoryClientException {
        throttle.apply();
        try {
            client.blame(url, pegRevision, start, end, callback);
        } catch (ClientException e) {
            throw wrap(url, e);
        }
    }

    /**
     * Unlike the other methods it neither waits on the throttle nor throws; a failure to cancel is
     * only logged with the repository name.
     */
    public void cancel() {
        try {
            client.cancelOperation();
        } catch (ClientException e) {
            Logs.APP_LOG.warn("Unable to cancel Subversion operation in " + name, e);
        }
    }
}
