/*
 * Loads an XML configuration document, fills in missing default elements, moves obsolete
 * web-server settings to their current place, and builds the runtime services that read it. The
 * expected order is load(File) or load(ConfigDocument) first, which parses, validates, normalizes
 * through cleanupAndUpgrade and ensures a SID, possibly saving the file. Then start() reads the
 * normalized config to set up repositories, syntax definitions, the ViewCVS mapper, timezone,
 * mailer, main database and templates, while loadLicense and startRepositories follow;
 * repositories start only when a license has been loaded. The main database handle and its lock
 * object are shared by the user, profile, watch and commit-notification managers created in
 * openDB, and saveConfig reruns the normalization before writing the document back.
 */
package com.evbevex.fisheye.config;

import evbevex_com_licensing.atlassian.license.DefaultSIDManager;
import evbevex_com_licensing.atlassian.license.SIDManager;

import com.evbevex.crucible.fisheye.CrucibleLinker;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.RepositoryConfig;
import com.evbevex.fisheye.RepositoryTypeComparator;
import com.evbevex.fisheye.config1.Admins;
import com.evbevex.fisheye.config1.Ajp13ServerType;
import com.evbevex.fisheye.config1.BuiltInConfigType;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.HttpServerType;
import com.evbevex.fisheye.config1.LicenseType;
import com.evbevex.fisheye.config1.PropertiesType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.SecurityType;
import com.evbevex.fisheye.config1.SignupType;
import com.evbevex.fisheye.config1.SystemAdmins;
import com.evbevex.fisheye.config1.TextIndexerType;
import com.evbevex.fisheye.config1.ViewcvsUrlMapperType;
import com.evbevex.fisheye.config1.WatchType;
import com.evbevex.fisheye.config1.WebServerType;
import com.evbevex.fisheye.infinitydb.InfinityDbHandle;
import com.evbevex.fisheye.license.LicenseException;
import com.evbevex.fisheye.license.LicenseInfo;
import com.evbevex.fisheye.license.LicenseLoader;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.mail.Mailer;
import com.evbevex.fisheye.perforce.client.P4Exec;
import com.evbevex.fisheye.rep.CommitNotificationRepositoryListener;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.svn.util.SvnLoader;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.user.UserManager;
import com.evbevex.fisheye.util.CustomFileNameMap;
import com.evbevex.fisheye.util.DateHelper;
import com.evbevex.fisheye.util.XmlbeansUtil;
import com.evbevex.fisheye.web.UserProfileManager;
import com.evbevex.fisheye.web.WatchManager;
import com.evbevex.fisheye.web.util.InetAddrPort;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;

import java.io.File;
import java.io.IOException;
import java.net.FileNameMap;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlOptions;

/**
 * Holds the configuration document together with the services built from it; most service getters
 * return null until start(), openDB() or loadLicense() have run.
 */
public class RootConfig {
    /**
     * Host and port for the control bind, returned by getControlBind until start() replaces it
     * with the configured value.
     */
    public static final String DEFAULT_CONTROL_BIND = "127.0.0.1:8078";

    /**
     * Non-static so it can reach mRepMgr of the enclosing config when no default repository is
     * configured; maps names used in ViewCVS-style URLs to repository names.
     */
    public class ViewCvsRemapper {
        private final Map<String, String> mNameMap = new HashMap<String, String>();

        private String mDefault = null;

        /**
         * Returns the configured default, else the first handle's name from the repository
         * manager, else "UNKNOWN"; the fallback is recomputed on every call, so it follows
         * repositories being added or removed.
         */
        public String getDefaultRepository() {
            if(mDefault != null) {
                return mDefault;
            }

            List<RepositoryHandle> reps = mRepMgr.getHandles();
            if(reps.isEmpty()) {
                return "UNKNOWN";
            } else {
                return reps.get(0).getName();
            }

        }

        void setDefault(String aDefault) {
            mDefault = aDefault;
        }

        void add(String repname, String viewcvsName) {
            // Keyed by the ViewCVS name because map() looks up in that direction; a second mapping
            // for the same ViewCVS name replaces the first.
            mNameMap.put(viewcvsName, repname);
        }

        /**
         * Unmapped names pass through unchanged: with only "cvs" mapped to "main", map("cvs")
         * gives "main" and map("other") gives "other".
         */
        public String map(String viewcvsName) {
            String name = mNameMap.get(viewcvsName);
            return name != null ? name : viewcvsName;
        }
    }

    /**
     * Absolute path set by load(File); stays null when a document is loaded directly, in which
     * case saveConfig only logs a warning.
     */
    private File configFile = null;
    private ConfigDocument configDoc = null;

    private final RepositoryManager mRepMgr = new RepositoryManager();

    private FileNameMap mCustomFileNameMap = null;
    private ViewCvsRemapper mViewCvsConfig = new ViewCvsRemapper();
    private Mailer mailer = null;
    private LicenseInfo mLicense;
    private String mControlBind = DEFAULT_CONTROL_BIND;
    private SyntaxDefinitions mSyntaxDefinitions;
    private UserManager mUserManager;
    private UserProfileManager mUserProfileManager;
    private WatchManager mWatchManager;
    private Configuration mTemplateConfig;
    private AdminUserConfig adminUserManager;
    private CommitNotificationRepositoryListener mCommitNotificationRepositoryListener;

    private InfinityDbHandle mDB0; // main database
    private File db0File;
    /**
     * Handed to every manager created in openDB and returned by getDB0Lock, so all of them
     * synchronize on this same monitor.
     */
    private Object mDB0Lock = new Object(); // shared lock for users of mDB0

    private TimeZone mTimeZone = TimeZone.getDefault();

    /**
     * Site URL derived from the http element, computed on the first getSiteURL call without a
     * site-url and then reused; reload() does not reset it.
     */
    private String fallbackSiteUrl = null;

    /**
     * Guards both the lazy build and the clearing of defaultLinker, so a reload cannot interleave
     * with a half-built linker.
     */
    private final Object defaultLinkerLock = new Object();
    private Linker defaultLinker = null;


    /**
     * Hook for tests.
     *
     * @param dummyConfig dummy config doc
     */
    public void setConfig(ConfigDocument dummyConfig) {
        // Unlike load(ConfigDocument), this adopts the document without normalizing it or setting
        // a SID.
        this.configDoc = dummyConfig;
    }

    /**
     * Load and validate configuration from specified XML file
     *
     * @param configFile name of configuration file
     * @throws IOException     if there's a problem accessing the file
     * @throws ConfigException if there's a problem with the configuration
     */
    public void load(File configFile) throws IOException, ConfigException {
        // Stored in absolute form; saveConfig later writes back to this same file.
        this.configFile = configFile.getAbsoluteFile();
        Logs.APP_LOG.info("loading config from file: " + configFile);
        // The error listener collects parse and validation errors into this list so they can be
        // logged with their positions if validation fails.
        List<XmlError> errors = new LinkedList<XmlError>();
        try {
            XmlOptions opts = new XmlOptions();
            opts.setErrorListener(errors);
            ConfigDocument doc = parseDocument(configFile, opts);
            // Malformed XML throws XmlException, wrapped below as ConfigException; schema
            // violations are only reported by validate, which fills the errors list.
            if(!doc.validate(opts)) {
                Logs.APP_LOG.error("Errors parsing " + configFile + ":");
                logXmlErrors(errors);
                throw new ConfigException("Error parsing config file (see logs): " + configFile);
            }
            load(doc);
        } catch(XmlException e) {
            throw new ConfigException(e);
        }
    }

    /**
     * Works on the in-memory document, not the file: re-reads the timezone and drops the cached
     * default linker so the next getDefaultLinker rebuilds it from current settings.
     */
    public void reload() {
        initTimezone(getConfig());
        reloadDefaultLinker();
    }

    public static ConfigDocument parseDocument(File configFile, XmlOptions opts) throws XmlException, IOException {
        // Line numbers are kept so logXmlErrors can report where each error is.
        opts.setLoadLineNumbers();
        // Elements written without a namespace are read as belonging to the config schema's
        // namespace, so files without an xmlns declaration still parse against the schema.
        opts.setLoadSubstituteNamespaces(makeExplicitNamespaces());
        return ConfigDocument.Factory.parse(configFile, opts);
    }

    /**
     * Maps the empty prefix, the default namespace, to the document element's namespace URI; used
     * for substitution when parsing and as implicit namespaces when saving, so the saver assumes
     * that namespace is already declared.
     */
    public static Map<String, String> makeExplicitNamespaces() {
        Map<String, String> nsMap = new HashMap<String, String>();
        nsMap.put("", ConfigDocument.type.getDocumentElementName().getNamespaceURI());
        return nsMap;
    }

    /**
     * Requires a document set earlier by load or setConfig.
     */
    public ConfigDocument.Config getConfig() {
        return configDoc.getConfig();
    }

    public ConfigDocument getConfigDocument() {
        return configDoc;
    }

    /**
     * Synchronized with addRepositoryType so edits and writes of the document do not interleave;
     * normalizes first, then writes only when configFile is an existing regular file, otherwise it
     * warns and returns without throwing.
     */
    public synchronized void saveConfig() throws IOException {
        cleanupAndUpgrade(getConfig());

        if(configFile != null && configFile.isFile()) {
            XmlOptions opts = new XmlOptions();
            opts.setSaveImplicitNamespaces(makeExplicitNamespaces());
            configDoc.save(configFile, opts);
        } else {
            Logs.APP_LOG.warn("Couldn't save config file - not a file.");
        }
    }

    private void logXmlErrors(List<XmlError> errors) {
        for(XmlError error : errors) {
            String location = "";
            if(error.getSourceName() != null) {
                location += "in " + error.getSourceName() + " ";
            }
            int line = error.getLine();
            int col = error.getColumn();
            if(line != -1) {
                location += "at line " + line + (col == -1 ? ":" : ":" + col + ":") + " ";
            }
            Logs.APP_LOG.error(location + error.getMessage());
        }
    }

    /**
     * Normalization runs before setupSID because the SID is stored in the license element that
     * cleanupAndUpgrade guarantees exists; setupSID may save the file.
     */
    public void load(ConfigDocument doc) throws ConfigException, IOException {
        configDoc = doc;
        ConfigDocument.Config config = doc.getConfig();
        cleanupAndUpgrade(config);
        setupSID();
    }

    /**
     * Must follow load; rejects a webserver element that has neither http nor ajp13.
     */
    public void start() throws ConfigException, IOException, DbException {
        ConfigDocument.Config config = configDoc.getConfig();

        if(config.isSetAppHome()) {
            Logs.APP_LOG.warn("The <app-home> config element is deprecated (and ignored), please remove it");
        }

        if(!AppConfig.getAppHome().isDirectory()) {
            Logs.APP_LOG.warn("could not find application directory " + AppConfig.getAppHome());
        }
        if(!AppConfig.getInstanceDir().isDirectory()) {
            Logs.APP_LOG.warn("could not find instance directory " + AppConfig.getInstanceDir());
        }

        WebServerType webServer = configDoc.getConfig().getWebServer();
        if(!webServer.isSetHttp() && !webServer.isSetAjp13()) {
            throw new ConfigException("At least one of <http> or <ajp13> elements are required in a <webserver> element.");
        }

        // The temp directory is created and made the process-wide java.io.tmpdir, so temporary
        // files created later in the process go there.
        File tmpDir = AppConfig.getTempDir();
        tmpDir.mkdirs();
        System.setProperty("java.io.tmpdir", tmpDir.getAbsolutePath());
        // Optional file; when it is missing or unreadable, mCustomFileNameMap stays null and
        // getRawMimeMap returns null for every name.
        File fnMapFile = new File(AppConfig.getAppHome(), "raw-mime.types");
        if(fnMapFile.isFile()) {
            try {
                mCustomFileNameMap = new CustomFileNameMap(fnMapFile);
            } catch(IOException e) {
                Logs.APP_LOG.warn("error reading " + fnMapFile, e);
            }
        }
        // set up svn as a potential repository type
        SvnLoader.setup(config.getSvnConfig());

        // The Perforce executable is set up only when both the p4 config element and its location
        // are present.
        if(config.isSetP4Config() && config.getP4Config().isSetP4Location()) {
            P4Exec.setupExecutable(new File(config.getP4Config().getP4Location()));
        }

        // Built before openDB and template setup; getDefaultLinker skips url.def while this is
        // still null.
        mSyntaxDefinitions = makeSyntaxDefinitions();

        mRepMgr.load(config);

        parseViewcvsMapper(config);
        // Replaces the default control bind with the configured value.
        mControlBind = config.getControlBind();
        initTimezone(config);

        // Mailer built from the smtp element of the config.
        mailer = new Mailer(config.getSmtp());

        openDB();

        mTemplateConfig = new Configuration();
        // Templates load from the "template" directory under the application home; URL escaping in
        // templates uses UTF-8.
        mTemplateConfig.setDirectoryForTemplateLoading(new File(AppConfig.getAppHome(), "template"));
        mTemplateConfig.setObjectWrapper(new DefaultObjectWrapper());
        mTemplateConfig.setURLEscapingCharset("UTF-8");
    }

    /**
     * The instance "syntax" directory is listed ahead of the application one; when both resolve to
     * the same path it appears only once.
     */
    private SyntaxDefinitions makeSyntaxDefinitions() {
        List<File> dirs = new LinkedList<File>();
        File customDir = new File(AppConfig.getInstanceDir(), "syntax");
        File defaultDir = new File(AppConfig.getAppHome(), "syntax");
        if(customDir.equals(defaultDir)) {
            dirs.add(defaultDir);
        } else {
            dirs.add(customDir);
            dirs.add(defaultDir);
        }
        return new SyntaxDefinitions(dirs);
    }

    /**
     * Resets to the JVM default first so a reload that removes or invalidates the setting falls
     * back; an id missing from DateHelper.AVAILABLE_TIMEZONE_IDS is ignored instead of being
     * passed to getTimeZone, which would give GMT for an unknown id.
     */
    private void initTimezone(ConfigDocument.Config config) {
        mTimeZone = TimeZone.getDefault();
        if(config.isSetTimezone()) {
            String tzid = config.getTimezone();
            if(DateHelper.AVAILABLE_TIMEZONE_IDS.contains(tzid)) {
                mTimeZone = TimeZone.getTimeZone(tzid);
            } else {
                Logs.APP_LOG.debug("Configured TZ '" + tzid + "' not found, using default.");
            }
        } else {
            Logs.APP_LOG.debug("TZ not set, using system default.");
        }
        Logs.APP_LOG.debug("Server TZ = '" + mTimeZone.getID() + "'");
    }

    /**
     * The loader receives the current license and returns the updated one, which replaces it.
     */
    public void refreshLicenses() throws LicenseException {
        LicenseLoader loader = new LicenseLoader(AppConfig.getInstanceDir(), getConfig());
        mLicense = loader.updateLicensesFromXml(mLicense);
    }
    
    public void loadLicense() throws LicenseException {
        loadLicense(false);
    }

    /**
     * The finally block saves the config whenever the loader reports changes, even if
     * loadAndValidate throws; a failed save is only logged, so it never hides the license
     * exception.
     */
    public void loadLicense(boolean crucibleOnly) throws LicenseException {
        LicenseLoader loader = new LicenseLoader(AppConfig.getInstanceDir(), getConfig());
        loader.setCrucibleOnly(crucibleOnly);
        try {
            mLicense = loader.loadAndValidate(AppConfig.isCrucible());
        } finally {
            if(loader.needsSave()) {
                try {
                    saveConfig();
                } catch(IOException e) {
                    Logs.APP_LOG.warn("Failed to save config.xml after loading application license(s)", e);
                }
            }
        }
    }

    public RepositoryManager getRepositoryManager() {
        return mRepMgr;
    }

    /**
     * Starts each enabled repository by name; a failure in one is logged and the loop continues
     * with the rest. Nothing starts without a license or with a Crucible-only license.
     */
    public void startRepositories() {
        if(mLicense != null) {
            if(!mLicense.getFisheyeLicense().isCrucibleOnly()) {
                for(RepositoryHandle rep : mRepMgr.getHandles()) {
                    try {
                        if(rep.getCfg().isEnabled()) {
                            mRepMgr.runRepository(rep.getName());
                        }
                    } catch(Exception e) {
                        Logs.APP_LOG.warn("problem starting repository ", e);
                    }
                }
            }else {
                Logs.APP_LOG.warn("Only Crucible license available, not starting Fisheye repositories.");
            }
        } else {
            Logs.APP_LOG.warn("No license info available, not starting FishEye repositories.");
        }
    }

    public LicenseInfo getLicense() {
        return mLicense;
    }

    public File getConfigFile() {
        return configFile;
    }

    public Object getDB0Lock() {
        return mDB0Lock;
    }

    public File getDB0File() {
        return db0File;
    }

    /**
     * Reads the optional default repository and every name mapping from the viewcvs-url-mapper
     * element into the remapper.
     */
    private void parseViewcvsMapper(ConfigDocument.Config config) {
        if(config.isSetViewcvsUrlMapper()) {
            ViewcvsUrlMapperType e = config.getViewcvsUrlMapper();
            if(e.isSetDefaultrep()) {
                mViewCvsConfig.setDefault(e.getDefaultrep());
            }
            for(ViewcvsUrlMapperType.Map mapping : e.getMapArray()) {
                mViewCvsConfig.add(mapping.getRep(), mapping.getViewcvsname());
            }
        }
    }

    public SyntaxDefinitions getSyntaxDefinitions() {
        return mSyntaxDefinitions;
    }

    /**
     * Clears under the same lock the builder uses; the next getDefaultLinker call builds a fresh
     * linker.
     */
    public void reloadDefaultLinker() {
        synchronized (defaultLinkerLock) {
            defaultLinker = null;
        }
    }

    public Linker getDefaultLinker() {
        return getDefaultLinker(getConfig().getRepositoryDefaults());
    }

    /**
     * Get the default linker. That is a linker based upon
     * global settings and the <code>defaults</code> argument.
     *
     * @param defaults repository defaults, usually from {@link ConfigDocument.Config#getRepositoryDefaults()}
     * @return default linker, never null
     */
    public Linker getDefaultLinker(RepositoryDefaultsType defaults) {
        // The defaults argument is only used by the call that fills the cache; later calls with
        // other defaults get the cached linker until reloadDefaultLinker. Highlighters go in this
        // order: repository-defaults linker, url.def if present, Crucible linker outside test
        // mode, and PASS_THRU only if the linker reports itself empty.
        synchronized (defaultLinkerLock) {
            if(defaultLinker == null) {
                defaultLinker = new Linker();
                SyntaxDefinition repDefaultsLinker = RepositoryConfig.parseCommentFormatter(defaults.getLinker());
                defaultLinker.addHighlighter(repDefaultsLinker);
                if(mSyntaxDefinitions != null) {
                    SyntaxDefinition url = mSyntaxDefinitions.getByFileName("url.def");
                    if(url != null) {
                        defaultLinker.addHighlighter(url);
                    }
                }
                if(AppConfig.isCrucible() && !AppConfig.isTestMode()) {
                    defaultLinker.addHighlighter(new CrucibleLinker());
                }
                if(defaultLinker.isEmpty()) {
                    defaultLinker.addHighlighter(SyntaxDefinition.PASS_THRU);
                }
            }
            return defaultLinker;
        }
    }


    public boolean isApiEnabled() {
        return getConfig().getApi().getEnabled();
    }

    /**
     * Returns a new wrapper on each call that reads mCustomFileNameMap at lookup time, so it
     * reflects the map loaded by start() even if obtained before.
     */
    public FileNameMap getRawMimeMap() {
        return new FileNameMap() {
            public String getContentTypeFor(String fileName) {
                if(mCustomFileNameMap != null) {
                    return mCustomFileNameMap.getContentTypeFor(fileName);
                }
                return null;
            }
        };
    }

    public Mailer getMailer() {
        return mailer;
    }

    /**
     * Security must come before sys-admins because initConfigSysAdmins reads the security element
     * that initConfigSecurity guarantees; each step only adds missing elements, moves settings or
     * re-sorts, so rerunning it on every save adds nothing to an already normalized document.
     */
    private void cleanupAndUpgrade(ConfigDocument.Config config) {
        initConfigSecurity(config);
        initConfigSysAdmins(config);
        initConfigLicense(config);
        initConfigDefaults(config);
        initConfigRepositories(config);
        initConfigWebServer(config);
        initConfigCheckForUpdates(config);
    }

    private void initConfigCheckForUpdates(ConfigDocument.Config config) {
        if(!config.isSetCheckForUpdates()) {
            config.addNewCheckForUpdates();
        }
    }

    /**
     * A missing security element is created with anonymous access allowed; a built-in section with
     * signup enabled is added whenever it is absent.
     */
    private void initConfigSecurity(ConfigDocument.Config config) {
        if(!config.isSetSecurity()) {
            SecurityType sec = config.addNewSecurity();
            sec.setAllowAnon(true);
        }
        if(!config.getSecurity().isSetBuiltIn()) {
            final BuiltInConfigType bi = config.getSecurity().addNewBuiltIn();
            XmlbeansUtil.placeOnNewLine(bi, 2);
            final SignupType signup = bi.addNewSignup();
            XmlbeansUtil.placeOnNewLine(signup, 3);
            signup.setEnabled(true);
        }
    }

    /**
     * Ensures admins and system-admins elements exist; the security element is expected to have
     * been created by initConfigSecurity already.
     */
    private void initConfigSysAdmins(ConfigDocument.Config config) {
        SecurityType security = config.getSecurity();
        if(!security.isSetAdmins()) {
            security.addNewAdmins();
        }
        Admins admins = security.getAdmins();
        if(!admins.isSetSystemAdmins()) {
            admins.addNewSystemAdmins();
        }
        SystemAdmins sysAdmins = admins.getSystemAdmins();
        if(sysAdmins.getUserArray() == null) {
            sysAdmins.setUserArray(new String[0]);
        }
        if(sysAdmins.getUserArray() == null) {
            sysAdmins.setUserArray(new String[0]);
        }
    }

    private void initConfigLicense(ConfigDocument.Config config) {
        if(!config.isSetLicense()) {
            final LicenseType node = config.addNewLicense();
            XmlbeansUtil.placeOnNewLine(node, 1);
        }
    }

    /**
     * Expects the repository-defaults element to be present already; adds security, text indexer
     * and watches when missing, the last two enabled.
     */
    private void initConfigDefaults(ConfigDocument.Config config) {
        RepositoryDefaultsType defaults = config.getRepositoryDefaults();
        if(!defaults.isSetSecurity()) {
            defaults.addNewSecurity();
        }
        if(!defaults.isSetTextIndexer()) {
            TextIndexerType ti = defaults.addNewTextIndexer();
            ti.setEnabled(true);
        }
        if(!defaults.isSetWatches()) {
            WatchType wt = defaults.addNewWatches();
            wt.setEnabled(true);
        }

        RepSecurityType defSec = defaults.getSecurity();
        // Anonymous access is defaulted to allowed only when not set at all; an explicit false is
        // kept.
        if(!defSec.isSetAllowAnon()) {
            defSec.setAllowAnon(true);
        }
        if(!defSec.isSetRequiredGroups()) {
            defSec.addNewRequiredGroups();
        }

    }

    /**
     * Rewrites the repository elements in RepositoryTypeComparator order, which findPosition
     * relies on; the array is read again after setRepositoryArray so the loop edits the elements
     * now in the document.
     */
    private void initConfigRepositories(ConfigDocument.Config config) {
        final RepositoryType[] unsorted = config.getRepositoryArray();
        Arrays.sort(unsorted, RepositoryTypeComparator.INSTANCE);
        config.setRepositoryArray(unsorted);
        final RepositoryType[] reps = config.getRepositoryArray();
        for(RepositoryType rep : reps) {
            if(!rep.isSetSecurity()) {
                rep.addNewSecurity();
                XmlbeansUtil.placeOnNewLine(rep.getSecurity(), 6);
            }
            if(!rep.getSecurity().isSetRequiredGroups()) {
                rep.getSecurity().addNewRequiredGroups();
            }
        }
    }

    /**
     * Inserts at the sorted position and returns it for getRepositoryType: with entries sorting as
     * [a, c], adding b gives index 1 and [a, b, c]; an entry comparing equal goes after existing
     * ones. An empty element is inserted first, then filled from the given repository.
     */
    public synchronized int addRepositoryType(RepositoryType repository) {
        int idx = findPosition(repository);
        getConfig().insertNewRepository(idx);
        getConfig().setRepositoryArray(idx, repository);
        return idx;
    }

    private int findPosition(RepositoryType repository) {
        Comparator<RepositoryType> c = RepositoryTypeComparator.INSTANCE;
        RepositoryType[] reps = getConfig().getRepositoryArray();
        for(int i = 0; i < reps.length; i++) {
            if(c.compare(repository, reps[i]) < 0) {
                return i;
            }
        }
        // Nothing sorts after the new entry, so it is appended.
        return reps.length;
    }

    public RepositoryType getRepositoryType(int idx) {
        return getConfig().getRepositoryArray(idx);
    }


    /**
     * Moves context, max-threads and min-threads from http, and the thread counts from ajp13, up
     * to the webserver level; an existing top-level value wins with a warning, and the nested
     * value is removed either way. Since http is handled first, its thread counts win over ajp13's
     * when the top level has none.
     */
    private void initConfigWebServer(ConfigDocument.Config config) {
        WebServerType ws = config.getWebServer();

        // move certain elements from obsolete 'http' section to top-level section.
        HttpServerType wsHttp = ws.getHttp();
        if(wsHttp != null && wsHttp.isSetContext()) {
            if(!ws.isSetContext()) {
                ws.setContext(wsHttp.getContext());
                wsHttp.unsetContext();
            } else {
                Logs.APP_LOG.warn("context ignored in <http> since it is set in <web-server>");
                wsHttp.unsetContext();
            }
        }
        if(wsHttp != null) {
            if(wsHttp.isSetMaxThreads()) {
                if(ws.isSetMaxThreads()) {
                    Logs.APP_LOG.warn("max-threads in <http> ignored since it is set in <web-server>");
                } else {
                    ws.setMaxThreads(wsHttp.getMaxThreads());
                }
                wsHttp.unsetMaxThreads();
            }
            if(wsHttp.isSetMinThreads()) {
                if(ws.isSetMinThreads()) {
                    Logs.APP_LOG.warn("min-threads in <http> ignored since it is set in <web-server>");
                } else {
                    ws.setMinThreads(wsHttp.getMinThreads());
                }
                wsHttp.unsetMinThreads();
            }
        }
        if(ws.isSetAjp13()) {
            Ajp13ServerType ajp13 = ws.getAjp13();
            if(ajp13.isSetMaxThreads()) {
                if(ws.isSetMaxThreads()) {
                    Logs.APP_LOG.warn("max-threads in <ajp13> ignored since it is set in <web-server>");
                } else {
                    ws.setMaxThreads(ajp13.getMaxThreads());
                }
                ajp13.unsetMaxThreads();
            }
            if(ajp13.isSetMinThreads()) {
                if(ws.isSetMinThreads()) {
                    Logs.APP_LOG.warn("min-threads in <ajp13> ignored since it is set in <web-server>");
                } else {
                    ws.setMinThreads(ajp13.getMinThreads());
                }
                ajp13.unsetMinThreads();
            }
        }
    }

    public ViewCvsRemapper getViewCvsRemapper() {
        return mViewCvsConfig;
    }

    public String getControlBind() {
        return mControlBind;
    }

    /**
     * Builds a new AdminConfig over the live config element on each call.
     */
    public AdminConfig getAdminConfig() {
        return new AdminConfig(getConfig());
    }

    public UserManager getUserManager() {
        return mUserManager;
    }

    public UserProfileManager getUserProfileManager() {
        return mUserProfileManager;
    }

    public WatchManager getWatchManager() {
        return mWatchManager;
    }

    public Configuration getTemplateConfig() {
        return mTemplateConfig;
    }

    public TimeZone getTimezone() {
        return mTimeZone;
    }

    public AdminUserConfig getAdminUserManager() {
        return adminUserManager;
    }

    public CommitNotificationRepositoryListener getCommitNotificationRepositoryListener() {
        return mCommitNotificationRepositoryListener;
    }

    /**
     * A "siteurl" request attribute overrides the configured site URL for that request only.
     */
    public String getSiteURL(HttpServletRequest request) {
        String siteurl = (String) request.getAttribute("siteurl");
        if(siteurl == null) {
            siteurl = getSiteURL();
        }
        return siteurl;
    }

    public String getSiteURL() {
        WebServerType ws = getConfig().getWebServer();
        if(ws.isSetSiteUrl()) {
            String url = ws.getSiteUrl().trim();
            if(!url.endsWith("/")) {
                url = url + "/";
            }
            return url;
        } else {
            if(fallbackSiteUrl == null) {
                if(ws.isSetHttp()) {
                    StringBuffer url = getUrlFromHttpType(ws);
                    fallbackSiteUrl = url.toString();
                }
            }
            return fallbackSiteUrl;
        }
    }

    private StringBuffer getUrlFromHttpType(WebServerType ws) {
        if(!ws.isSetHttp()) {
            Logs.APP_LOG.info("No <HTTP> element in <webserver> element.");
            return new StringBuffer();            
        }

        StringBuffer url = new StringBuffer(48);
        HttpServerType http = ws.getHttp();
        String scheme = (http.isSetProxyScheme()) ? http.getProxyScheme() : "http";
        url.append(scheme);
        url.append("://");

        // figure out the hostname to use
        String servername = null;
        // Kept at 80 if the bind address cannot be parsed.
        int port = 80;
        try {
            InetAddrPort bind = new InetAddrPort(http.getBind());
            // The wildcard bind address names no usable host, so the host is left to the proxy
            // host or guessLocalhost.
            if(!"0.0.0.0".equals(bind.getHost())) {
                servername = bind.getHost();
            }
            port = bind.getPort();
        } catch(Exception e) {
            Logs.APP_LOG.info("problem parsing our own bind address", e);
        }

        if(http.isSetProxyHost()) {
            servername = http.getProxyHost();
        }
        if(servername == null) {
            servername = guessLocalhost();
        }
        url.append(servername);
        // add the port spec if needed
        if(http.isSetProxyPort()) {
            port = http.getProxyPort().intValue();
        }
        // The port is appended only when positive and not the scheme's default (80 for http, 443
        // for https); for any other scheme it is never appended.
        if(port > 0) {
            if((scheme.equalsIgnoreCase("http") && port != 80)
                    || (scheme.equalsIgnoreCase("https") && port != 443)) {
                url.append(':');
                url.append(port);
            }
        }
        // add the servlet context
        if(ws.isSetContext()) {
            String ctx = ws.getContext();
            // A context without a leading slash gets one, so "fisheye" and "/fisheye" give the
            // same URL.
            if(!ctx.startsWith("/")) {
                url.append("/");
            }
            url.append(ctx);
        }
        // append trailing slash if not present
        char lastc = url.charAt(url.length() - 1);
        if(lastc != '/') {
            url.append("/");
        }
        return url;
    }

    /**
     * Lowercased local host name, or "localhost" when the lookup throws.
     */
    private static String guessLocalhost() {
        try {
            return InetAddress.getLocalHost().getHostName().toLowerCase();
        } catch(Exception ex) {
            return "localhost";
        }
    }

    /**
     * Closes the database and its managers before shutting down the repositories.
     */
    public void fullShutdown() {
        closeDB();
        mRepMgr.fullShutdown();
    }

    /**
     * Stops and drops the watch manager and drops the commit listener so openDB recreates them;
     * mDB0 stays assigned, so a later openDB reuses that handle instead of opening the file again.
     */
    public void closeDB() {
        if(mWatchManager != null) {
            mWatchManager.stop();
            mWatchManager = null;
        }
        mCommitNotificationRepositoryListener = null;
        if(mDB0 != null) {
            try {
                mDB0.close();
            } catch(IOException e) {
                Logs.APP_LOG.warn("problem closing db0 " + e.getMessage());
            }
        }
    }

    /**
     * True only when a handle exists and reports itself open.
     */
    public boolean isDBopen() {
        return mDB0 != null && mDB0.isOpen();
    }

    /**
     * The first call opens the database file in the data directory and creates the admin user
     * config, user manager and profile manager around mDB0 and mDB0Lock, wrapping an IOException
     * as DbException; the watch manager and commit listener are created whenever missing, so a
     * call after closeDB recreates them.
     */
    public void openDB() throws DbException, ConfigException {
        if(mDB0 == null) {
            try {
                db0File = new File(AppConfig.getDataDir(), "data0.bin");
                mDB0 = DB0EAV.open(db0File);
                adminUserManager = new AdminUserConfig();
                mUserManager = new UserManager(mDB0, mDB0Lock, getConfig(), adminUserManager);
                mUserProfileManager = new UserProfileManager(mDB0, mDB0Lock);
            } catch(IOException e) {
                throw new DbException(e);
            }
        }
        mDB0.get();

        if(mWatchManager == null) {
            mWatchManager = new WatchManager(mDB0, mDB0Lock);
        }
        if(mCommitNotificationRepositoryListener == null) {
            mCommitNotificationRepositoryListener = new CommitNotificationRepositoryListener(mDB0, mDB0Lock);
        }
    }

    /**
     * Forwards each PropertiesContainer call to the config element, so its properties can be
     * handled through the same interface as other containers.
     */
    public static PropertiesContainer asPropertiesContainer(final ConfigDocument.Config delegate) {
        return new PropertiesContainer() {
            public boolean isSetProperties() {
                return delegate.isSetProperties();
            }

            public PropertiesType getProperties() {
                return delegate.getProperties();
            }

            public void unsetProperties() {
                delegate.unsetProperties();
            }

            public PropertiesType addNewProperties() {
                return delegate.addNewProperties();
            }
        };
    }

    /**
     * Generates and stores a SID only when the license element has none, then saves the file; any
     * failure, including a failed save, becomes a ConfigException asking for a writable config
     * file. With no config file set, saveConfig only warns, so no exception arises from it.
     */
    private void setupSID() throws ConfigException {
        try {
            LicenseType l = getConfig().getLicense();
            if(l.isSetSID()) {
                return;
            }
            Logs.APP_LOG.debug("Setting SID on first-run.");

            SIDManager sidMgr = new DefaultSIDManager();
            String sid = sidMgr.generateSID();
            Logs.APP_LOG.debug("SID set to " + sid);
            l.setSID(sid);
            saveConfig();
            Logs.APP_LOG.debug("SID saved to config.xml");
        } catch(Exception e ) {
            Logs.APP_LOG.info("SID problem", e);
            throw new ConfigException("Problem initializing config file."
                    + "Please make sure this file is writable: " + configFile);
        }
    }
}
