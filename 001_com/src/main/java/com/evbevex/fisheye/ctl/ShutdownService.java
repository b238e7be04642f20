/*
 * Runs the control port that command-line tools use to talk to a running instance. start opens a
 * server socket and a thread that serves connections one at a time in acceptLoop. Each connection
 * sends one tab-separated line, which handle dispatches, and gets back the command's output and
 * then OK or an ERROR line. A "stop" command is answered first and only then triggers shutdown.
 * shutdown sets the stopped flag, closes the socket so the blocked accept ends, stops the web
 * server and repositories, and releases the instance lock. setWebServer must be called before
 * shutdown for the web server to be stopped.
 */
package com.evbevex.fisheye.ctl;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.cvsrep.CvsRepositoryEngine;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4RepositoryEngine;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.SvnRepositoryEngine;
import com.evbevex.fisheye.util.FishEyeBackup;
import com.evbevex.fisheye.web.WebServer;
import com.evbevex.fisheye.web.util.InetAddrPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The control port of a running instance. Each connection sends one line, the command and its
 * arguments separated by tabs, and gets the output back, ending with "OK" or "ERROR: ...".
 */
public class ShutdownService {

    /**
     * Written as the last line after a command whose handling did not throw.
     */
    public static final String OK = "OK";

    private final InetAddrPort bind;
    /**
     * Released by shutdown; may be null, which shutdown checks.
     */
    private final InstanceLock lock;
    private WebServer webServer;
    private ServerSocket serverSocket;
    private Thread thread;
    /**
     * Volatile because shutdown may be called from another thread than the accept loop that reads
     * it.
     */
    private volatile boolean stopped = false;

    public ShutdownService(InetAddrPort bind, InstanceLock lock) throws UnknownHostException {
        this.bind = bind;
        this.lock = lock;
        // The host is resolved here only so an unknown host fails with UnknownHostException at
        // construction, before start; the result is discarded.
        InetAddress.getByName(bind.getHost());
    }

    public void setWebServer(WebServer webServer) {
        this.webServer = webServer;
    }

    public void start() throws IOException {
        // Allows up to 10 pending connections and binds only to the resolved host address.
        serverSocket = new ServerSocket(bind.getPort(), 10, InetAddress.getByName(bind.getHost()));
        thread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "control port " + bind.getPort());
        thread.start();
    }

    /**
     * Reports the port actually bound, which differs from the configured one when that is 0; valid
     * only after start.
     */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public boolean isStopped() {
        return stopped;
    }

    private void acceptLoop() {
        while (!stopped) {
            Socket socket;
            try {
                // accept blocks until a client connects; shutdown closes the socket to end it, and
                // because stopped is already true then, no error is logged.
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped) {
                    Logs.APP_LOG.error("control port failed: " + e.getMessage());
                }
                return;
            }
            boolean stop = false;
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
                String line = in.readLine();
                // For example "rescan\tmain\t100\t200" becomes [rescan, main, 100, 200]; a client
                // that closes without sending a line gives an empty list, which handle rejects
                // with "no command". The list is an ArrayList because handle removes elements from
                // it.
                List<String> command = line == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(line.split("\t")));
                // Decided before handle runs, because handle removes the command word from the
                // list.
                stop = !command.isEmpty() && command.get(0).equals("stop");
                try {
                    handle(command, out);
                    // OK follows only when handle returned normally; any exception becomes a
                    // single "ERROR: message" line instead.
                    out.println(OK);
                } catch (Exception e) {
                    Logs.APP_LOG.info("control command " + command + " failed", e);
                    out.println("ERROR: " + e.getMessage());
                }
                out.flush();
            } catch (IOException e) {
                Logs.APP_LOG.warn("control connection failed: " + e.getMessage());
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    Logs.APP_LOG.debug("closing control connection", e);
                }
            }
            // Shutdown starts only after the reply is flushed and the socket closed, so the stop
            // client gets its answer first; the loop then ends because stopped is true.
            if (stop) {
                shutdown();
            }
        }
    }

    private void handle(List<String> command, PrintWriter out) throws Exception {
        if (command.isEmpty()) {
            throw new IllegalArgumentException("no command");
        }
        // After removal the list holds only the arguments.
        String cmd = command.remove(0);
        if (cmd.equals("stop")) {
            out.println("Stopping FishEye");
        } else if (cmd.equals("backup")) {
            FishEyeBackup backup = new FishEyeBackup(null);
            File file;
            if (command.isEmpty()) {
                file = backup.backup();
            } else {
                // An explicit target path is made absolute so the reported location is
                // unambiguous; without one, the backup chooses its own file.
                file = new File(command.get(0)).getAbsoluteFile();
                backup.backup(file);
            }
            out.println("Saved backup to: " + file.getAbsolutePath());
        } else if (cmd.equals("fullscan")) {
            // getHandles resolves every name before any repository is touched, so one unknown name
            // aborts the whole command with nothing requested.
            for (RepositoryHandle h : getHandles(command)) {
                RepositoryEngine engine = h.acquireEngine();
                engine.requestFullscan();
                engine.requestScan();
                out.println("Fullscan requested for " + h.getName());
            }
        } else if (cmd.equals("scannow")) {
            // "-s" is removed wherever it appears so it is not taken for a repository name; with
            // it each repository runs scanNow before its line is written, without it only a scan
            // request is made.
            boolean sync = command.remove("-s");
            for (RepositoryHandle h : getHandles(command)) {
                RepositoryEngine engine = h.acquireEngine();
                if (sync) {
                    engine.scanNow();
                    out.println("Scanned " + h.getName());
                } else {
                    engine.requestScan();
                    out.println("Scan requested for " + h.getName());
                }
            }
        } else if (cmd.equals("rescan")) {
            // Needs exactly a repository name, a start and an end, e.g. "rescan\tmain\t100\t200".
            if (command.size() != 3) {
                throw new IllegalArgumentException("usage: rescan repname start end");
            }
            // subList(0, 1) looks up only the name, so an unknown repository throws before rescan
            // is called.
            getHandles(command.subList(0, 1)).get(0).acquireEngine().rescan(command.get(1), command.get(2));
            out.println("Rescan requested for " + command.get(0));
        } else if (cmd.equals("reindex")) {
            for (RepositoryHandle h : getHandles(command)) {
                // The earlier state is kept so a stopped repository stays stopped; its cache is
                // always deleted while it is stopped.
                boolean running = h.isRunning();
                h.stop();
                RepositoryEngine.deleteCache(h.getCfg());
                if (running) {
                    h.start();
                }
                out.println("Reindexing " + h.getName());
            }
        } else if (cmd.equals("optimize")) {
            for (String path : command) {
                // An index inside the cache of a running repository is optimized through that
                // repository's engine; any other path is opened directly by Optimize.optimize.
                RepositoryHandle h = getRunningHandleOfIndex(new File(path));
                if (h == null) {
                    // no running repository holds this index's write lock
                    Optimize.optimize(new File(path));
                } else {
                    optimize(h.acquireEngine());
                }
                out.println("Optimized " + path);
            }
        } else {
            throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /**
     * The named repositories, or all of them when none is named.
     */
    private List<RepositoryHandle> getHandles(List<String> names) {
        RepositoryManager manager = AppConfig.getsConfig().getRepositoryManager();
        // An empty list selects every repository; otherwise each name must exist, or an
        // IllegalArgumentException ends the command.
        if (names.isEmpty()) {
            return manager.getHandles();
        }
        List<RepositoryHandle> handles = new ArrayList<RepositoryHandle>();
        for (String name : names) {
            RepositoryHandle h = manager.getRepository(name);
            if (h == null) {
                throw new IllegalArgumentException("no such repository: " + name);
            }
            handles.add(h);
        }
        return handles;
    }

    /**
     * The running repository whose cache holds the index directory, or null.
     */
    private RepositoryHandle getRunningHandleOfIndex(File dir) throws IOException {
        // Canonical paths make symlinks and ".." compare correctly, and the separator in the check
        // keeps ".../rep1" from matching a cache at ".../rep10".
        String path = dir.getCanonicalPath();
        for (RepositoryHandle h : AppConfig.getsConfig().getRepositoryManager().getHandles()) {
            String cache = RepositoryEngine.getCacheDir(h.getCfg()).getCanonicalPath();
            if (h.isRunning() && (path.equals(cache) || path.startsWith(cache + File.separator))) {
                return h;
            }
        }
        return null;
    }

    /**
     * Optimizes the repository's indexes through its scanner (or the CVS updater), which shows it
     * in the repository's status.
     */
    private static void optimize(RepositoryEngine engine) throws DbException {
        // The engine type decides the target; any engine that is neither CVS nor Subversion is
        // cast to the Perforce engine.
        if (engine instanceof CvsRepositoryEngine) {
            ((CvsRepositoryEngine) engine).getUpdater().optimize();
        } else if (engine instanceof SvnRepositoryEngine) {
            ((SvnRepositoryEngine) engine).getScanner().optimize();
        } else {
            ((P4RepositoryEngine) engine).getScanner().optimize();
        }
    }

    /**
     * Stops the repositories and the web server, closes the database and releases the instance
     * lock. Outside test mode the JVM then exits.
     */
    public void shutdown() {
        // stopped is set before the socket is closed so acceptLoop treats the failing accept as a
        // normal end.
        stopped = true;
        try {
            serverSocket.close();
        } catch (IOException e) {
            Logs.APP_LOG.debug("closing control port", e);
        }
        // The web server is null when setWebServer was never called.
        if (webServer != null) {
            webServer.stop();
        }
        RootConfig config = AppConfig.getsConfig();
        if (config != null) {
            config.fullShutdown();
        }
        if (lock != null) {
            lock.release();
        }
        Logs.CONSOLE.info("FishEye stopped");
        // In test mode the JVM keeps running after shutdown.
        if (!AppConfig.isTestMode()) {
            System.exit(0);
        }
    }
}
