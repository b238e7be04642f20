/*
 * Turns an svn repository's config element into the objects that serve it. The constructor parses
 * the symbolic trunk/branch/tag rules and the auth, poll and cps settings once. Each call to
 * createRepositoryInfo builds a new SvnRepositoryInfo from these and the inherited settings, and
 * the tester is built on such an info.
 */
package com.evbevex.fisheye.svn;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SvnRepType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryScanner;
import com.evbevex.fisheye.rep.RepositoryTester;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.Throttle;

/**
 * The configuration of an svn repository: its URL and the path inside it.
 */
public class SvnRepositoryConfig extends RepositoryConfig {

    private final SvnRepType svn;
    /**
     * Built once here, so an invalid symbolic regex fails construction with a ConfigException, and
     * every info made below shares this matcher.
     */
    private final SvnLogicalPathMatcher pathMatcher;
    private final NetworkRepositorySettings networkSettings;

    public SvnRepositoryConfig(RepositoryType config, RepositoryDefaultsType configDefaults) throws ConfigException {
        super(config, configDefaults);
        svn = config.getSvn();
        pathMatcher = new SvnLogicalPathMatcher(svn.getSymbolic());
        // The poll period is null and cps is 0.0 when the config omits them.
        networkSettings = new NetworkRepositorySettings(svn.getAuth(),
                svn.isSetUpdater() ? svn.getUpdater().getPollPeriod() : null,
                svn.isSetCps() ? svn.getCps() : 0.0f);
    }

    public SvnRepType getSvnConfig() {
        return svn;
    }

    public NetworkRepositorySettings getNetworkSettings() {
        return networkSettings;
    }

    /**
     * The credentials are read from the network settings at each call and are not copied into the
     * supplier.
     */
    public SvnPasswordSupplier getPasswordSupplier() {
        return new SvnPasswordSupplier() {
            public String getUsername() {
                return networkSettings.getUsername();
            }

            public String getPassword() {
                return networkSettings.getPassword();
            }
        };
    }

    public SvnRepositoryInfo createRepositoryInfo() {
        long commandTimeout = 0;
        // An absent or blank timeout keeps 0, and an interval that fails to parse is logged and
        // also keeps 0, so the info is still built.
        if (svn.isSetCommandTimeout() && svn.getCommandTimeout().trim().length() > 0) {
            try {
                commandTimeout = new Interval(svn.getCommandTimeout()).getValueInMillis();
            } catch (NumberFormatException e) {
                Logs.APP_LOG.error("Command timeout interval is not valid: " + svn.getCommandTimeout());
            }
        }
        // Case-sensitive paths are on and base-history following is off for every configured svn
        // repository.
        SvnRepositoryInfo repInfo = new SvnRepositoryInfo(svn.getUrl(), svn.getPath(), pathMatcher, true, false, commandTimeout);
        repInfo.setName(getName());
        repInfo.setAllowRules(getAllowRules());
        repInfo.setContentIndexingEnabled(isContentIndexingEnabled());
        repInfo.setStoreDiffs(isStoreDiffs());
        if (svn.isSetStartRev()) {
            repInfo.setStartRev(svn.getStartRev().longValue());
        }
        // Without initialImport the mode is RepositoryScanner.IMPORT_NONE.
        repInfo.setImportMode(svn.isSetInitialImport() ? svn.getInitialImport() : RepositoryScanner.IMPORT_NONE);
        return repInfo;
    }

    public RepositoryEngine createRepositoryEngine() throws ConfigException, DbException {
        return new SvnRepositoryEngine(this);
    }

    public RepositoryTester createRepositoryTester() throws ConfigException {
        SvnRepositoryInfo repInfo = createRepositoryInfo();
        // The tester's client gets a new Throttle with no rate set, not the configured cps, and
        // takes its timeout from the info just built.
        SvnClientFactory clientFactory = new SvnClientFactory(getName(), new Throttle(), getPasswordSupplier(), repInfo.getCommandTimeout());
        return new SvnRepositoryTester(clientFactory.createClient(), repInfo, svn.getAccess());
    }
}
