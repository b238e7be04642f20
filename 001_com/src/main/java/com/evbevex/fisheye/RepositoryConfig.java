/*
 * Resolves one repository's settings against the shared repository defaults; most getters prefer
 * the repository's own value and fall back to the default. The constructor copies the name,
 * registers per-field analyzers and builds the tarball settings. It then calls setup, which fills
 * the include, exclude and hidden-directory lists and builds the comment linker, and only after
 * that reads the remaining properties and the store-diff flag. Security and feature getters read
 * the underlying config objects on each call, while the linker, allow lists and analyzer are built
 * once and handed out as they are. Subclasses supply the engine and tester for a concrete
 * repository kind.
 */
package com.evbevex.fisheye;

import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config1.AllowType;
import com.evbevex.fisheye.config1.CustomRepositoryConfigType;
import com.evbevex.fisheye.config1.GroupListType;
import com.evbevex.fisheye.config1.GroupType;
import com.evbevex.fisheye.config1.HideDirType;
import com.evbevex.fisheye.config1.HostAuthRepositoryConfigType;
import com.evbevex.fisheye.config1.LdapRepositoryConfigType;
import com.evbevex.fisheye.config1.LinkerSimpleType;
import com.evbevex.fisheye.config1.LinkerType;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.config1.TarballType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.rep.RepositoryEngine;
import com.evbevex.fisheye.rep.RepositoryStatus;
import com.evbevex.fisheye.rep.RepositoryTester;
import com.evbevex.fisheye.search.quicksearch2.Fields;
import com.evbevex.fisheye.syntax.Linker;
import com.evbevex.fisheye.syntax.SyntaxDefinition;
import com.evbevex.fisheye.util.AntGlob;
import com.evbevex.fisheye.util.StringUtil;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.SimpleAnalyzer;

public abstract class RepositoryConfig {
    private final RepositoryType config;
    private final RepositoryDefaultsType configDefaults;
    private final String name;

    /**
     * Tarball settings in which a repository's own tarball element, when present, overrides the
     * defaults; the defaults must be non-null because getMaxFileCount and isExcluded always read
     * them.
     */
    public static class TarballConfig {
        private final TarballType config;
        private final TarballType defaults;
        private final boolean hasConfig;

        public TarballConfig(TarballType config, TarballType defaults) {
            this.config = config;
            this.defaults = defaults;
            this.hasConfig = config != null;
        }


        /**
         * The repository's enabled flag replaces the default's as a whole; the two are not merged.
         */
        public boolean isEnabled() {
            return hasConfig ? config.getEnabled() : defaults.getEnabled();
        }

        /**
         * Starts at 0, takes the default if set, then the repository value if set, so the
         * repository wins: default 100 with repository unset gives 100, repository 50 gives 50,
         * and neither set gives 0.
         */
        public int getMaxFileCount() {
            int max = 0;
            if (defaults.isSetMaxFileCount()) {
                max = defaults.getMaxFileCount().intValue();
            }
            if (hasConfig && config.isSetMaxFileCount()) {
                max = config.getMaxFileCount().intValue();
            }
            return max;
        }

        /**
         * Excludes combine rather than override: a path is excluded if either the default list or
         * the repository list matches it.
         */
        public boolean isExcluded(Path path) {
            return isExcluded(defaults.getExcludeArray(), path) ||
                    hasConfig && isExcluded(config.getExcludeArray(), path);
        }

        /**
         * A dir entry matches only that exact path, while a tree entry matches the path and
         * anything under it through the prefix test; an empty array matches nothing.
         */
        private static boolean isExcluded(TarballType.Exclude[] excludes, Path path) {
            for (TarballType.Exclude exclude : excludes) {
                if (exclude.isSetDir()) {
                    Path dir = new Path(exclude.getDir());
                    if (path.equals(dir)) return true;
                }
                if (exclude.isSetTree()) {
                    Path tree = new Path(exclude.getTree());
                    if (path.hasPrefix(tree)) return true;
                }
            }
            return false;
        }

    }

    /**
     * Replaced rather than changed in place by setupLinker, so a caller holding an earlier
     * instance keeps the old rules.
     */
    private Linker linker = new Linker();
    /**
     * Fields with no registered analyzer fall back to the SimpleAnalyzer.
     */
    private final PerFieldAnalyzerWrapper masterAnalyzer =
            new PerFieldAnalyzerWrapper(new SimpleAnalyzer());
    private final List<AntGlob> hideDirectoryPatterns = new ArrayList<AntGlob>();
    private final TarballConfig tarballConfig;
    private final List<AntGlob> disallowPatterns = new ArrayList<AntGlob>();
    private final List<Path> allowDirs = new ArrayList<Path>();
    private final RepositoryStatus status;
    private final RepositoryProperties properties;
    private boolean storeDiffs;

    public RepositoryConfig(RepositoryType config, RepositoryDefaultsType configDefaults) {
        this.config = config;
        this.configDefaults = configDefaults;

        this.name = config.getName();
        this.status = new RepositoryStatus(name);

        // Each Fields constant supplies an array of analyzers, and analyzer i is registered under
        // field.name(i), so one constant can cover several index field names.
        for (Fields field : Fields.values()) {
            for (int i = 0; i < field.Analyzers().length; i++)
                masterAnalyzer.addAnalyzer(field.name(i), field.Analyzers()[i]);
        }

        this.tarballConfig = new TarballConfig(config.getTarball(), configDefaults.getTarball());

        // Runs after the field initializers have created the lists it fills, and needs config and
        // configDefaults already assigned.
        setup();
        this.properties = new RepositoryProperties(config, configDefaults);

        // Diffs are stored unless the repository itself turns them off; the defaults are not
        // consulted.
        this.storeDiffs = true;
        if (config.isSetStoreDiff())
            this.storeDiffs = config.getStoreDiff();
    }

    public boolean isStoreDiffs() {
        return storeDiffs;
    }

    public abstract RepositoryEngine createRepositoryEngine()
            throws ConfigException, DbException;


    public abstract RepositoryTester createRepositoryTester()
            throws ConfigException;

    /**
     * Builds a new AllowRules on each call over the live include and exclude lists.
     */
    public AllowRules getAllowRules() {
        return new AllowRules(allowDirs, disallowPatterns);
    }

    /**
     * Repository entries are added before default entries, so they come first in each list.
     * Default include trees are used only when the repository names none of its own; default
     * excludes and hidden entries are always added, so they extend the repository's own rules.
     */
    private void setup() {
        setupLinker();
        if (config.isSetAllow())
            setupRepositoryAllows(config.getAllow());
        // Example: the repository names 2 trees and the defaults 3, so ownIncludes is 2, the list
        // grows to 5, and subList(2, 5) is cleared back to 2; default exclude patterns go to the
        // other list and are kept.
        int ownIncludes = allowDirs.size();
        setupRepositoryAllows(configDefaults.getAllow());
        if (ownIncludes > 0)
            allowDirs.subList(ownIncludes, allowDirs.size()).clear();

        setupRepositoryHidden(config.getHideDirArray());
        setupRepositoryHidden(configDefaults.getHideDirArray());
    }

    /**
     * Repository linker rules are added first, then the defaults supplied by the application
     * config, so repository rules come first; the new linker is assigned only once it is complete.
     */
    public void setupLinker() {
        Linker linker = new Linker();
        if (config.isSetLinker())
            linker.addHighlighter(parseCommentFormatter(config.getLinker()));
        linker.addHighlighters(AppConfig.getsConfig().getDefaultLinker(configDefaults));
        this.linker = linker;
    }

    /**
     * Appends to the shared list, keeping each pattern's own case-sensitivity setting; nothing is
     * removed here.
     */
    private void setupRepositoryHidden(HideDirType[] hiddendirs) {
        // hidden directory patterns
        for (HideDirType hidden : hiddendirs) {
            AntGlob glob = new AntGlob(hidden.getPattern(), hidden.getCasesensitive());
            hideDirectoryPatterns.add(glob);
        }
    }

    /**
     * Include trees go to allowDirs as Paths and exclude globs to disallowPatterns, both appended
     * after any earlier entries; allow must be non-null.
     */
    private void setupRepositoryAllows(AllowType allow) {
        // allowed
        AllowType.Include includeDirs[] = allow.getIncludeArray();

        for (AllowType.Include includeDir : includeDirs) {
            String dir = includeDir.getTree();
            allowDirs.add(new Path(dir));
        }

        // disallowed
        AllowType.Exclude excludes[] = allow.getExcludeArray();

        for (AllowType.Exclude exclude : excludes) {
            AntGlob glob = new AntGlob(exclude.getPattern(), exclude.getCasesensitive());
            disallowPatterns.add(glob);
        }
    }

    /**
     * Builds the source text of a syntax definition named commentparser and parses it, writing
     * simple regex/href pairs first and then copying advanced entries verbatim, one per line. With
     * no entries at all it returns PASS_THRU without parsing. On any parse error it logs the
     * errors, plus the full input at debug level, and also returns PASS_THRU, so bad linker config
     * disables the linker instead of failing.
     */
    public static SyntaxDefinition parseCommentFormatter(LinkerType linkerConfig) {
        // an inline syntax definition
        StringBuffer buf = new StringBuffer("syntaxdef commentparser {\n");
        boolean foundSomething = false;

        // simple patterns first:
        for (int i = 0; i < linkerConfig.sizeOfSimpleArray(); i++) {
            LinkerSimpleType child = linkerConfig.getSimpleArray(i);
            foundSomething = true;
            String re = child.getRegex();
            String href = child.getHref();
            appendCommentFormatterRules(buf, re, href);
        }

        // advanced patterns next:
        for (int i = 0; i < linkerConfig.sizeOfAdvancedArray(); i++) {
            String child = linkerConfig.getAdvancedArray(i).getSyntaxdef();
            foundSomething = true;
            buf.append(child).append("\n");
        }

        buf.append("}\n");

        if (!foundSomething)
            return SyntaxDefinition.PASS_THRU;

        Reader in = new StringReader(buf.toString());
        List<String> errors = new LinkedList<String>();
        SyntaxDefinition sd = SyntaxDefinition.parse(in, errors);

        if (errors.isEmpty())
            return sd;
        Logs.APP_LOG.warn("errors parsing comment formatter");
        Logs.APP_LOG.debug("errors parsing comment formatter, input was:\n" + buf);
        for (String error : errors) {
            Logs.APP_LOG.warn(error);
        }
        return SyntaxDefinition.PASS_THRU;
    }

    /**
     * appends new rule to the {@link StringBuffer} which is then converted to
     * a syntax block readable by {@link SyntaxDefinition#parse}
     */
    public static void appendCommentFormatterRules(StringBuffer buf, String re, String href) {
        // The regex is written between slashes, so each slash in it is escaped: a/b becomes a\/b.
        // Double quotes in the href are escaped because the href is written inside a quoted
        // string.
        re = StringUtil.replace(re, "/", "\\/");
        href = StringUtil.replace(href, "\"", "\\\"");

        buf.append("/").append(re).append("/ : { region {\n");

        buf.append("href=\"").append(href).append("\";\n");
        buf.append("type=bugid;\n");
        // Every rule emits a region of type bugid whose bugid is written literally as ${0}.
        buf.append("bugid=\"${0}\";\n");

        buf.append("}}\n");
    }


    public TarballConfig getTarballConfig() {
        return tarballConfig;
    }

    public List<AntGlob> getHideDirectoryPatterns() {
        return hideDirectoryPatterns;
    }

    public String getName() {
        return name;
    }

    public PerFieldAnalyzerWrapper getMasterAnalyzer() {
        return masterAnalyzer;
    }

    public Linker getLinker() {
        return linker;
    }

    // Repository Access configuration options ------------------------------------------------------

    public List<String> getAllowedGroups() {
        // Repository required groups replace the defaults entirely; if neither sets them the
        // result is an immutable empty list, otherwise a new mutable LinkedList of group names.
        RepSecurityType sec = config.getSecurity();
        if (sec.isSetRequiredGroups()) {
            return addGroups(sec.getRequiredGroups());
        } else {
            sec = configDefaults.getSecurity();
            if (sec.isSetRequiredGroups())
                return addGroups(sec.getRequiredGroups());
        }
        return Collections.emptyList();
    }

    private List<String> addGroups(GroupListType groups) {
        List<String> result = new LinkedList<String>();
        for (int i = 0; i < groups.sizeOfGroupArray(); i++) {
            GroupType g = groups.getGroupArray(i);
            result.add(g.getName());
        }
        return result;
    }

    public boolean isAnonAccessAllowed() {
        // This getter and the three constraint getters below take the repository value when it is
        // set and otherwise return the default's value without checking whether the defaults set
        // it.
        RepSecurityType sec = config.getSecurity();
        if (sec.isSetAllowAnon()) {
            return sec.getAllowAnon();
        } else {
            sec = configDefaults.getSecurity();
            return sec.getAllowAnon();
        }
    }

    public LdapRepositoryConfigType getLdapConstraint() {
        RepSecurityType sec = config.getSecurity();
        if (sec.isSetLdap()) {
            return sec.getLdap();
        } else {
            sec = configDefaults.getSecurity();
            return sec.getLdap();
        }
    }

    public HostAuthRepositoryConfigType getHostAuthConstraint() {
        RepSecurityType sec = config.getSecurity();
        if (sec.isSetHostAuth()) {
            return sec.getHostAuth();
        } else {
            sec = configDefaults.getSecurity();
            return sec.getHostAuth();
        }
    }

    public CustomRepositoryConfigType getCustomAuthConstraint() {
        RepSecurityType sec = config.getSecurity();
        if (sec.isSetCustom()) {
            return sec.getCustom();
        } else {
            sec = configDefaults.getSecurity();
            return sec.getCustom();
        }
    }

    // feature configuration options --------------------------------------------------

    public boolean isEnabled() {
        // No fallback here: only the repository's own enabled flag counts.
        return this.config.getEnabled();
    }

    public boolean isContentIndexingEnabled() {
        // The global switch overrides both the repository and the default settings.
        if (AppConfig.Hacks.DISABLE_CONTENT_INDEXING)
            return false;

        if (config.isSetTextIndexer())
            return config.getTextIndexer().getEnabled();
        else
            return configDefaults.getTextIndexer().getEnabled();
    }

    public boolean isWatchesEnabled() {
        if (config.isSetWatches())
            return config.getWatches().getEnabled();
        else
            return configDefaults.getWatches().getEnabled();
    }

    // non-config ---------------------------------------------------------------------------

    public RepositoryProperties getRepositoryProperties() {
        return properties;
    }

    public String getRepositoryType() {
        // Checked in this order, so cvs wins if more than one kind is set; anything else is
        // reported as custom.
        if (config.isSetCvs())
            return "cvs";
        else if (config.isSetSvn())
            return "svn";
        else if (config.isSetPerforce())
            return "p4";
        else
            return "custom";
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public RepositoryType getRepositoryTypeConfig() {
        return config;
    }

    public RepositoryDefaultsType getRepositoryDefaultsTypeConfig() {
        return configDefaults;
    }
}
