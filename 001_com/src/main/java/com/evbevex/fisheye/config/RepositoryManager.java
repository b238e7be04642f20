/*
 * Keeps an ordered map from repository name to handle, built from the repository elements of a
 * config document and rebuilt on demand. load stores the config and must come before reloadList,
 * which reads it. reloadList reuses handles that are still running, makes new ones through
 * makeConfig for new or stopped entries, and stops handles whose names are gone. Lookups and
 * listing hold the manager's lock, while runRepository and fullShutdown start and stop handles
 * outside it.
 */
package com.evbevex.fisheye.config;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.cvsrep.CvsRepositoryConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.P4RepositoryConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.SvnRepositoryConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The repositories of the config, one handle each, in config order. A repository whose config
 * cannot be used is logged and left out.
 */
public class RepositoryManager {
    /**
     * Null until load is called, so reloadList cannot run before load.
     */
    private ConfigDocument.Config config;
    /**
     * A LinkedHashMap keeps config order, which getHandles passes on.
     */
    private Map<String, RepositoryHandle> handles = new LinkedHashMap<String, RepositoryHandle>();

    public synchronized void load(ConfigDocument.Config config) {
        this.config = config;
        reloadList();
    }

    /**
     * Rebuilds the list from the config after repositories were added, changed or removed. A
     * handle that is not stopped is kept as it is; a removed repository is stopped.
     */
    public synchronized void reloadList() {
        // Matched names are removed from old as the loop goes, so whatever is left in old
        // afterwards belongs to repositories no longer in the config.
        Map<String, RepositoryHandle> old = handles;
        Map<String, RepositoryHandle> fresh = new LinkedHashMap<String, RepositoryHandle>();
        RepositoryDefaultsType defaults = config.getRepositoryDefaults();
        for (RepositoryType rep : config.getRepositoryArray()) {
            RepositoryHandle h = old.remove(rep.getName());
            // A running handle is reused without rereading its config. Only a new name or a
            // stopped handle gets a fresh handle built from the current config.
            if (h == null || h.isStopped()) {
                try {
                    h = new RepositoryHandle(makeConfig(rep, defaults));
                } catch (ConfigException e) {
                    Logs.APP_LOG.error("problem with the config of repository " + rep.getName() + ": " + e.getMessage());
                    // The repository is left out of the new map. An old stopped handle it would
                    // have replaced is dropped and not stopped again.
                    continue;
                }
            }
            fresh.put(rep.getName(), h);
        }
        for (RepositoryHandle removed : old.values()) {
            removed.stop();
        }
        // The whole map is swapped at once, so readers under the lock see either the old list or
        // the new one, never a partial one.
        handles = fresh;
    }

    private static RepositoryConfig makeConfig(RepositoryType rep, RepositoryDefaultsType defaults) throws ConfigException {
        // The checks run in the order cvs, then svn, then perforce, so an element that has several
        // of these gets the first match.
        if (rep.isSetCvs()) {
            return new CvsRepositoryConfig(rep, defaults);
        } else if (rep.isSetSvn()) {
            return new SvnRepositoryConfig(rep, defaults);
        } else if (rep.isSetPerforce()) {
            return new P4RepositoryConfig(rep, defaults);
        }
        throw new ConfigException("repository " + rep.getName() + " has no cvs, svn or perforce element");
    }

    public synchronized List<RepositoryHandle> getHandles() {
        // A copy is returned so callers can iterate and start or stop handles without holding the
        // manager's lock.
        return new ArrayList<RepositoryHandle>(handles.values());
    }

    /**
     * Null when there is no repository of that name.
     */
    public synchronized RepositoryHandle getRepository(String name) {
        return handles.get(name);
    }

    public void runRepository(String name) throws ConfigException, DbException, IOException {
        RepositoryHandle h = getRepository(name);
        if (h == null) {
            throw new ConfigException("no such repository: " + name);
        }
        h.start();
    }

    public void fullShutdown() {
        // Stops each handle in the snapshot from getHandles, outside the lock.
        for (RepositoryHandle h : getHandles()) {
            h.stop();
        }
    }
}
