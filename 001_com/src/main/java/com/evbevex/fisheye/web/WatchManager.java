/*
 * Stores watches as entries of one properties file and runs a daemon timer. Every five minutes the
 * timer mails each watcher the changesets committed under the watched path since the previous
 * round. Each entry's key joins username, repository name and path with newlines; its value is the
 * watch's wayback command string, or empty for none. A separate lastCheck entry records when the
 * last round started. All file access reloads and rewrites the whole file while holding the shared
 * lock, and stop cancels the timer.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.cache.RecentChangesParams;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.MailMessage;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.rep.ChangeSet;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.user.FEUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps users' watches, one properties entry per watch: the key is user, repository and path
 * separated by newlines, the value the wayback command string (empty for none). Every few minutes
 * each watcher is mailed the changesets committed under the watched path since the last round.
 */
public class WatchManager {
    /**
     * Keys are split on this character into at most three parts, so a path containing it still
     * ends up whole in the third part.
     */
    private static final char SEP = '\n';
    private static final String LAST_CHECK = "lastCheck";
    private static final long PERIOD = 5 * 60 * 1000L;
    private final Object lock;
    private final File file;
    /**
     * A daemon timer, so it does not keep the JVM running. The first round runs one PERIOD after
     * construction.
     */
    private final Timer timer = new Timer("watch notifier", true);

    public WatchManager(InfinityDbHandle db, Object lock) {
        this(lock, new File(AppConfig.getDataDir(), "watches.properties"));
    }

    WatchManager(Object lock, File file) {
        this.file = file;
        this.lock = lock;
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    notifyWatchers();
                } catch (Exception e) {
                    Logs.APP_LOG.warn("error sending watch notifications", e);
                }
            }
        }, PERIOD, PERIOD);
    }

    /**
     * Mails each watcher the changesets under the watched path (within its wayback spec) made
     * since the last round.
     */
    void notifyWatchers() throws DbException {
        Mailer mailer = AppConfig.getsConfig().getMailer();
        long now = System.currentTimeMillis();
        List<Watch> watches = new ArrayList<Watch>();
        long since;
        synchronized (lock) {
            Properties p = load();
            // With no lastCheck yet, the window starts at now, so the first round reports nothing.
            // Each later round covers the time since the previous round started.
            since = Long.parseLong(p.getProperty(LAST_CHECK, Long.toString(now)));
            for (String k : p.stringPropertyNames()) {
                String[] parts = k.split("" + SEP, 3);
                // The lastCheck key holds no separator and yields one part, so it is skipped, as
                // is any other key without three parts.
                if (parts.length == 3) watches.add(makeWatch(parts[0], parts[1], new Path(parts[2]), p.getProperty(k)));
            }
            // The new check time is stored before any mail is sent, so it advances even when the
            // mailer is unconfigured or a later send fails.
            p.setProperty(LAST_CHECK, Long.toString(now));
            store(p);
        }
        if (mailer == null || !mailer.isConfigured()) return;
        for (Watch w : watches) {
            RepositoryHandle rh = AppConfig.getsConfig().getRepositoryManager().getRepository(w.getRepname());
            FEUser user = AppConfig.getsConfig().getUserManager().getUser(w.getUsername());
            // Watches are passed over silently when the repository is gone or stopped, the user is
            // deleted, or the user has no email.
            if (rh == null || !rh.isRunning() || user == null || user.getEmail() == null) continue;
            if (!rh.getCfg().isWatchesEnabled()) continue;
            RecentChangesParams params = new RecentChangesParams();
            params.setPath(w.getPath());
            params.setMinDate(since);
            params.setMaxDate(now);
            // At most 100 changesets are fetched per watch, and the subject counts only those
            // returned.
            params.setMaxReturn(100);
            // A watch's wayback spec narrows the search to its branch and author.
            if (w.getWbSpec() != null) params.setConstraint(w.getWbSpec().getConstraintQuery3(false));
            List<ChangeSet> changes;
            try {
                changes = rh.acquireEngine().getRevisionCache().findRecentChangeSets(params);
            } catch (RepositoryHandle.StateException e) {
                continue;
            }
            if (changes.isEmpty()) continue;
            StringBuffer body = new StringBuffer();
            for (ChangeSet cs : changes) {
                body.append(cs.getId()).append(" by ").append(cs.getAuthor()).append(" on ").append(cs.getDateValue()).append('\n');
                body.append(cs.getComment()).append("\n\n");
            }
            MailMessage msg = new MailMessage();
            msg.addRecipient(user.getEmail());
            msg.setSubject("[" + w.getRepname() + "] " + changes.size() + " new changesets in /" + w.getPath().getPath());
            msg.setBodyText(MailMessage.CONTENT_TYPE_TEXT, body.toString());
            mailer.sendMessage(msg);
        }
    }

    private static String key(String username, String repname, Path path) {
        return username + SEP + repname + SEP + path.getPath();
    }

    public void addWatch(String username, String repname, Path path, WaybackSpec wb) throws DbException {
        synchronized (lock) {
            Properties p = load();
            // Adding the same user, repository and path again replaces the earlier wayback spec.
            p.setProperty(key(username, repname, path), wb == null ? "" : wb.toCommandString().toString());
            store(p);
        }
    }

    public void deleteWatch(String username, String repname, Path path) throws DbException {
        synchronized (lock) {
            Properties p = load();
            // The file is rewritten only when an entry was actually removed.
            if (p.remove(key(username, repname, path)) != null) {
                store(p);
            }
        }
    }

    public Watch getWatch(String username, String repname, Path path) throws DbException {
        synchronized (lock) {
            String wb = load().getProperty(key(username, repname, path));
            // An empty stored value becomes a watch with no spec, while a missing entry gives
            // null.
            return wb == null ? null : makeWatch(username, repname, path, wb);
        }
    }

    public List<Watch> getWatches(String username) throws DbException {
        List<Watch> res = new ArrayList<Watch>();
        synchronized (lock) {
            Properties p = load();
            for (String k : p.stringPropertyNames()) {
                String[] parts = k.split("" + SEP, 3);
                // Only the first key part is compared, so other users' watches are skipped.
                if (parts.length == 3 && parts[0].equals(username)) {
                    res.add(makeWatch(parts[0], parts[1], new Path(parts[2]), p.getProperty(k)));
                }
            }
        }
        return res;
    }

    private Watch makeWatch(String username, String repname, Path path, String wb) {
        // Empty means no spec. fromCommandString also gives null when the string has neither a
        // branch nor an author.
        WaybackSpec spec = wb.length() == 0 ? null : WaybackSpec.fromCommandString(new CommandString(wb));
        return new Watch(username, repname, path, spec);
    }

    public void stop() {
        timer.cancel();
    }

    private Properties load() throws DbException {
        Properties p = new Properties();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    p.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new DbException(e);
            }
        }
        return p;
    }

    private void store(Properties p) throws DbException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DbException(e);
        }
    }
}
