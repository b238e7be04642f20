package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Keeps users' watches, one properties entry per watch: the key is user, repository and path
 * separated by newlines, the value the wayback command string (empty for none).
 */
public class WatchManager {
    private static final char SEP = '\n';
    private final Object lock;
    private final File file;

    public WatchManager(InfinityDbHandle db, Object lock) {
        this(lock, new File(AppConfig.getDataDir(), "watches.properties"));
    }

    WatchManager(Object lock, File file) {
        this.file = file;
        this.lock = lock;
    }

    private static String key(String username, String repname, Path path) {
        return username + SEP + repname + SEP + path.getPath();
    }

    public void addWatch(String username, String repname, Path path, WaybackSpec wb) throws DbException {
        synchronized (lock) {
            Properties p = load();
            p.setProperty(key(username, repname, path), wb == null ? "" : wb.toCommandString().toString());
            store(p);
        }
    }

    public void deleteWatch(String username, String repname, Path path) throws DbException {
        synchronized (lock) {
            Properties p = load();
            if (p.remove(key(username, repname, path)) != null) {
                store(p);
            }
        }
    }

    public Watch getWatch(String username, String repname, Path path) throws DbException {
        synchronized (lock) {
            String wb = load().getProperty(key(username, repname, path));
            return wb == null ? null : makeWatch(username, repname, path, wb);
        }
    }

    public List<Watch> getWatches(String username) throws DbException {
        List<Watch> res = new ArrayList<Watch>();
        synchronized (lock) {
            Properties p = load();
            for (String k : p.stringPropertyNames()) {
                String[] parts = k.split("" + SEP, 3);
                if (parts.length == 3 && parts[0].equals(username)) {
                    res.add(makeWatch(parts[0], parts[1], new Path(parts[2]), p.getProperty(k)));
                }
            }
        }
        return res;
    }

    private Watch makeWatch(String username, String repname, Path path, String wb) {
        WaybackSpec spec = wb.length() == 0 ? null : WaybackSpec.fromCommandString(new CommandString(wb));
        return new Watch(username, repname, path, spec);
    }

    public void stop() {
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
