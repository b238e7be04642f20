package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryTester;

/**
 * The configuration of an svn repository: its URL and the path inside it.
 */
public class SvnRepositoryConfig extends RepositoryConfig {

    private final SvnRepType svn;

    public SvnRepositoryConfig(RepositoryType config, RepositoryDefaultsType configDefaults) {
        super(config, configDefaults);
        svn = config.getSvn();
    }

    public SvnRepType getSvnConfig() {
        return svn;
    }

    /**
     * The Subversion scanner (SvnRepositoryScanner and its collaborators) is not part of this
     * build yet, so an svn repository is configured but cannot be started.
     */
    public RepositoryEngine createRepositoryEngine() throws ConfigException, DbException {
        throw new ConfigException("Subversion scanning is not available in this build (repository " + getName() + ")");
    }

    public RepositoryTester createRepositoryTester() throws ConfigException {
        throw new ConfigException("Subversion scanning is not available in this build (repository " + getName() + ")");
    }
}
