package com.evbevex.fisheye.cvsrep;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.CvsRepType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryTester;

import java.io.File;
import java.nio.charset.Charset;

/**
 * The configuration of a cvs repository: the directory of RCS files and their charset.
 */
public class CvsRepositoryConfig extends RepositoryConfig {
    /** A full scan runs at least this often when the history file shows no change, in ms. */
    private static final long FULL_SCAN_PERIOD = 60 * 60 * 1000L;

    private final CvsRepType cvs;

    public CvsRepositoryConfig(RepositoryType config, RepositoryDefaultsType configDefaults) {
        super(config, configDefaults);
        cvs = config.getCvs();
    }

    public String getCvsRoot() {
        return cvs.getDir();
    }

    public Charset getCharset() {
        return cvs.isSetCharset() ? Charset.forName(cvs.getCharset()) : Charset.defaultCharset();
    }

    /**
     * CVSROOT/history under the repository directory; null when there is none.
     */
    public File getHistoryFile() {
        File f = new File(new File(getCvsRoot(), "CVSROOT"), "history");
        return f.isFile() ? f : null;
    }

    public long getFullScanPeriod() {
        return FULL_SCAN_PERIOD;
    }

    public String getHistoryStripPrefix() {
        return null;
    }

    public RepositoryEngine createRepositoryEngine() throws ConfigException, DbException {
        return new CvsRepositoryEngine(this);
    }

    public RepositoryTester createRepositoryTester() throws ConfigException {
        if (!new File(getCvsRoot()).isDirectory()) {
            throw new ConfigException("CVS repository directory " + getCvsRoot() + " does not exist");
        }
        return new RepositoryTester() {
        };
    }
}
