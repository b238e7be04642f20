/*
 * Persists UserProfile values in one properties file shared by all users, with each key prefixed
 * by the username and a dot. Every read and every save reloads the whole file while holding the
 * shared lock, and a save rewrites the file in full. Callers sharing that lock therefore see each
 * save as a whole-file update, one at a time.
 */
package com.evbevex.fisheye.web;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.rep.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Loads and saves user profiles, one properties file in the data directory holding every user's
 * entries under "username.key".
 */
public class UserProfileManager {
    private final Object lock;
    private final File file;

    public UserProfileManager(InfinityDbHandle db, Object lock) {
        this(lock, new File(AppConfig.getDataDir(), "userprofiles.properties"));
    }

    UserProfileManager(Object lock, File file) {
        this.file = file;
        this.lock = lock;
    }

    /**
     * @return the user's profile; a user never saved gets the defaults
     */
    public UserProfile getProfile(String username) throws DbException {
        synchronized (lock) {
            Properties p = load();
            UserProfile up = new UserProfile(username);
            String pre = username + ".";
            up.setTimezone(p.getProperty(pre + "timezone"));
            // Missing values fall back to the defaults. A stored value that is not a number makes
            // Integer.parseInt throw NumberFormatException.
            up.setChangesetsPerPage(Integer.parseInt(p.getProperty(pre + "changesetsPerPage", "" + UserProfile.DEFAULT_CHANGESETS_PER_PAGE)));
            up.setMaxFilesPerChangeset(Integer.parseInt(p.getProperty(pre + "maxFilesPerChangeset", "" + UserProfile.DEFAULT_MAX_FILES_PER_CHANGESET)));
            String amPre = pre + "author.";
            for (String key : p.stringPropertyNames()) {
                if (key.startsWith(amPre)) {
                    // For user "fred", the key "fred.author.rep1" with value "frederick" maps
                    // repository "rep1" to "frederick".
                    up.getAuthorMappings().setAuthorForRep(key.substring(amPre.length()), p.getProperty(key));
                }
            }
            return up;
        }
    }

    public void saveProfile(UserProfile up) throws DbException {
        synchronized (lock) {
            Properties p = load();
            String pre = up.getUsername() + ".";
            // All of this user's existing keys are removed first. A cleared time zone or a dropped
            // author mapping therefore disappears from the file instead of keeping its old value.
            for (String key : p.stringPropertyNames()) {
                if (key.equals(pre + "timezone") || key.equals(pre + "changesetsPerPage")
                        || key.equals(pre + "maxFilesPerChangeset") || key.startsWith(pre + "author.")) {
                    p.remove(key);
                }
            }
            if (up.getTimezone() != null) p.setProperty(pre + "timezone", up.getTimezone());
            // Page sizes are always written, even when they equal the defaults.
            p.setProperty(pre + "changesetsPerPage", "" + up.getChangesetsPerPage());
            p.setProperty(pre + "maxFilesPerChangeset", "" + up.getMaxFilesPerChangeset());
            for (Map.Entry<String, String> e : up.getAuthorMappings().getMap().entrySet()) {
                p.setProperty(pre + "author." + e.getKey(), e.getValue());
            }
            store(p);
        }
    }

    private Properties load() throws DbException {
        Properties p = new Properties();
        // A missing file reads as empty, so every user gets the defaults until the first save.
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
            // The file is truncated and rewritten in full, and IO failures surface as DbException.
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
