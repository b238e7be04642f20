/*
 * Reads the Perforce section of a repository configuration into final fields, filling a default
 * whenever an optional element is absent. createRespositoryInfo copies these values into a new
 * P4RepositoryInfo, and createRepositoryTester gives that object to a new P4Client.
 * createRepositoryEngine hands the whole config to a P4RepositoryEngine. The fallback charset
 * comes from the file.encoding system property.
 */
package com.evbevex.fisheye.perforce;

import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.P4RepType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.UserPassAuthType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.perforce.client.P4Client;
import com.evbevex.fisheye.perforce.client.P4ClientException;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.NetworkRepositorySettings;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryTester;
import com.evbevex.fisheye.util.Interval;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.util.Throttle;

public class P4RepositoryConfig extends RepositoryConfig {
    /**
     * Captured once when the class loads; later changes to the system property do not affect it.
     */
    public static final String DEFAULT_ENCODING;

    static {
        String defaultEncoding = System.getProperty("file.encoding");
        DEFAULT_ENCODING = defaultEncoding;
    }

    private final String server;
    private final int port;
    private final String path;
    private static final int DEFAULT_P4_PORT = 1666;
    private final boolean isUnicode;
    private final String encoding;
    private final long blocksize;
    private final boolean caseSensitive;
    private final int maxFilelogs;    // -1 if not set
    private final String commandTimeout;    // null if not set
    private final NetworkRepositorySettings networkSettings;
    private final boolean skipLabels;
    private final long startRev;
    private final boolean initialImport;

    /**
     * Each optional element is checked with its isSet method before it is read, so a missing
     * element yields its default rather than an unset value.
     */
    public P4RepositoryConfig(RepositoryType config, RepositoryDefaultsType configDefaults) throws ConfigException {
        super(config, configDefaults);

        P4RepType p4E = config.getPerforce();

        this.server = p4E.getServer();
        if (p4E.isSetPort()) {
            this.port = p4E.getPort().intValue();
        } else {
            this.port = DEFAULT_P4_PORT;
        }
        this.path = p4E.getPath();
        // Unicode is on only when the element is present and true; an absent element or false both
        // give false.
        isUnicode = (p4E.isSetUnicode() && p4E.getUnicode() == true);
        // a unicode server always uses UTF-8; otherwise the configured charset,
        // else the default system charset.
        if (isUnicode) {
            encoding = "UTF-8";
        } else {
            if (p4E.isSetCharset()) {
                encoding = p4E.getCharset();
            } else {
                encoding = DEFAULT_ENCODING;
            }
        }

        if (p4E.isSetSkipLabels()) {
            skipLabels = p4E.getSkipLabels();
        } else {
            skipLabels = false;
        }

        if (p4E.isSetBlocksize()) {
            blocksize = p4E.getBlocksize().longValue(); // bigint, so a long
        } else {
            blocksize = 200; // default is 200 changelists.
        }

        // fetch the poll period and auth details
        String pollPeriod = null;
        if (p4E.isSetUpdater()) {
            pollPeriod = p4E.getUpdater().getPollPeriod();
        }

        UserPassAuthType auth = null;
        if (p4E.isSetAuth()) {
            auth = p4E.getAuth();
        }


        // get the limit for cps
        float cpsLimit = 0.0f;
        if (p4E.isSetCps()) {
            cpsLimit = p4E.getCps();
        }

        // initialImport is read only together with startRev; without a start revision it is forced
        // to false, so an initial-import setting given alone has no effect.
        if (p4E.isSetStartRev()) {
            startRev = p4E.getStartRev().longValue();
            initialImport = p4E.getInitialImport();
        } else {
            startRev = 0;
            initialImport = false;
        }


        // setup the network
        networkSettings = new NetworkRepositorySettings(auth, pollPeriod, cpsLimit);

        caseSensitive = (p4E.isSetCasesensitive()) ? p4E.getCasesensitive() : true; // default case sensitive.

        if (p4E.isSetFileloglimit()) {
            this.maxFilelogs = p4E.getFileloglimit().intValue();
        } else {
            this.maxFilelogs = -1;
        }

        // A value that is blank after trimming, such as "  ", counts as unset. Otherwise the
        // untrimmed string is kept and parsed only later, in createRespositoryInfo.
        if (p4E.isSetCommandTimeout() && !StringUtil.nullOrEmpty(p4E.getCommandTimeout().trim())) {
            this.commandTimeout = p4E.getCommandTimeout();
        } else {
            this.commandTimeout = null;
        }
    }

    public RepositoryEngine createRepositoryEngine() throws ConfigException, DbException {
        return new P4RepositoryEngine(this);
    }

    /**
     * Builds a standalone client with its own new Throttle; a failure while constructing the
     * client becomes ConfigException.
     */
    public RepositoryTester createRepositoryTester() throws ConfigException {
        P4Client client;
        try {
            client = new P4Client(createRespositoryInfo(), new Throttle());
        } catch (P4ClientException e) {
            throw new ConfigException(e);
        }
        return new P4RepoTester(client);
    }

    /**
     * Builds a new P4RepositoryInfo on every call.
     */
    public P4RepositoryInfo createRespositoryInfo() {
        P4RepositoryInfo repoInfo = new P4RepositoryInfo();

        repoInfo.setAllowRules(getAllowRules());
        repoInfo.setServer(getServer());
        repoInfo.setPort(getPort());
        repoInfo.setBasePath(getPath());
        repoInfo.setContentIndexingEnabled(isContentIndexingEnabled());
        repoInfo.setUsername(networkSettings.getUsername());
        repoInfo.setPassword(networkSettings.getPassword());
        repoInfo.setUnicode(isUnicodeServer());
        repoInfo.setSkipLabels(isSkipLabels());
        repoInfo.setCaseSensitive(isCaseSensitive());
        repoInfo.setStoreDiffs(isStoreDiffs());
        repoInfo.setMaxFilelogs(maxFilelogs);
        repoInfo.setStartRev(getStartRev());
        repoInfo.setEncoding(getEncoding());
        repoInfo.setImportMode(isInitialImport() ? "notags" : "none");
        // An unparseable timeout is logged and not set on repoInfo, rather than failing the whole
        // build; only NumberFormatException is caught here.
        if (commandTimeout != null) {
            try {
                Interval commandTimeoutInterval = new Interval(commandTimeout);
                repoInfo.setCommandTimeout(commandTimeoutInterval.getValueInMillis());
            } catch (NumberFormatException e) {
                Logs.APP_LOG.error("Command timeout interval is not valid: " + commandTimeout);
            }
        }

        return repoInfo;
    }

    public NetworkRepositorySettings getNetworkSettings() {
        return networkSettings;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public boolean isUnicodeServer() {
        return isUnicode;
    }

    public String getEncoding() {
        return encoding;
    }

    public long getBlocksize() {
        return blocksize;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }


    public boolean isSkipLabels() {
        return skipLabels;
    }

    public long getStartRev() {
        return startRev;
    }

    public boolean isInitialImport() {
        return initialImport;
    }
}
