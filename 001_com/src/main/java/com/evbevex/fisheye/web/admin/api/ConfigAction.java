/*
 * Exposes parts of the XML config document through HTTP-style verbs, addressed by the action path.
 * doGet returns the selected element, doPut parses the request body and replaces or adds it, and
 * doDelete removes a repository. Each path is first normalized by cleanSelect, then checked
 * against fixed paths and the two repository patterns; anything else gives "notfound". Changes are
 * saved through saveConfig at once, and adding or removing a repository also reloads the
 * repository manager's list. Replies go through send, which fills the inherited contentType and
 * resultBody.
 */
package com.evbevex.fisheye.web.admin.api;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.ConfigException;
import com.evbevex.fisheye.config.ParseUtil;
import com.evbevex.fisheye.config.RepositoryManager;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.config1.ConfigDocument;
import com.evbevex.fisheye.config1.RepSecurityType;
import com.evbevex.fisheye.config1.RepositoryDefaultsType;
import com.evbevex.fisheye.config1.RepositoryType;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.RepositoryHandle;
import com.evbevex.fisheye.util.StringUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class ConfigAction extends BaseRepositoryAction {

    private final String ROOT_PATH = "/";
    private final String REP_DEFAULTS_PATH = "/repository-defaults";
    private final String REP_DEFAULTS_SECURITY_PATH = "/repository-defaults/security";
    /**
     * Matcher.matches needs the whole path to fit, and [^/]+ cannot cross a slash. So
     * "/repository/foo" matches here with group "foo", while "/repository/foo/security" matches
     * only REP_SECURITY_PROG.
     */
    private final Pattern REP_PROG = Pattern.compile("^/repository/([^/]+)$");
    private final Pattern REP_SECURITY_PROG = Pattern.compile("^/repository/([^/]+)/security");

    /**
     * Fixed paths are tried before the patterns; a repository name that is not in the config falls
     * through to "notfound".
     */
    public String doGet() throws IOException {
        ConfigDocument config = AppConfig.getsConfig().getConfigDocument();


        String select = getActionPathInfo();
        select = cleanSelect(select);

        if (ROOT_PATH.equals(select)) {
            return send(config);
        }
        if (REP_DEFAULTS_PATH.equals(select)) {
            return send(config.getConfig().getRepositoryDefaults());
        }
        if (REP_DEFAULTS_SECURITY_PATH.equals(select)) {
            return send(config.getConfig().getRepositoryDefaults().getSecurity());
        }

        Matcher m = REP_PROG.matcher(select);
        if (m.matches()) {
            String repname = m.group(1);
            RepositoryType rep = getRepository(config, repname);

            if (rep != null) {
                return send(rep);
            }
        }

        m = REP_SECURITY_PROG.matcher(select);
        if (m.matches()) {
            String repname = m.group(1);
            RepositoryType rep = getRepository(config, repname);

            if (rep != null) {
                return send(rep.getSecurity());
            }
        }

        return "notfound";
    }

    /**
     * Defaults and security bodies replace the current element. A repository body goes to update
     * when that name is already configured, and to add otherwise.
     */
    public String doPut() throws Exception {
        ConfigDocument config = AppConfig.getsConfig().getConfigDocument();
        String select = getActionPathInfo();
        select = cleanSelect(select);

        if (REP_DEFAULTS_PATH.equals(select)) {
            RepositoryDefaultsType defaults = ParseUtil.parseRepositoryDefaults(getBodyAsString());
            return update(config, defaults);
        }

        if (REP_DEFAULTS_SECURITY_PATH.equals(select)) {
            RepSecurityType sec = ParseUtil.parseRepositorySecurity(getBodyAsString());
            return update(config, sec);
        }

        Matcher m = REP_SECURITY_PROG.matcher(select);
        if (m.matches()) {
            String repname = m.group(1);
            RepSecurityType sec = ParseUtil.parseRepositorySecurity(getBodyAsString());
            return update(config, repname, sec);
        }

        m = REP_PROG.matcher(select);
        if (m.matches()) {
            String repname = m.group(1);
            RepositoryType body = ParseUtil.parseRepository(getBodyAsString());
            // The name in the body must equal the one in the path, so a PUT cannot rename a
            // repository or write it under another name.
            if (!body.getName().equals(repname)) {
                Logs.APP_LOG.info("Repository name in url and body do not match");
                return "notfound";
            }
            RepositoryType rep = getRepository(config, repname);
            if (rep != null) {
                return update(config, rep, body);
            } else {
                return add(body);
            }
        }

        return "notfound";
    }

    public String doDelete() throws Exception {
        ConfigDocument config = AppConfig.getsConfig().getConfigDocument();
        String select = getActionPathInfo();
        select = cleanSelect(select);

        Matcher m = REP_PROG.matcher(select);
        if (m.matches()) {
            String repname = m.group(1);

            return delete(config, repname);
        }

        return "notfound";
    }

    /**
     * The repository must be known to the repository manager and stopped; otherwise nothing
     * changes and "notfound" is returned.
     */
    private String delete(ConfigDocument config, String repname) throws Exception {
        RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
        RepositoryHandle rh = rm.getRepository(repname);
        if (rh == null) {
            return "notfound";
        }
        if (!rh.isStopped()) {
            Logs.APP_LOG.warn("Repository needs to be stopped");
            return "notfound";
        }

        // Removes only the first config entry with this name, then saves and reloads so that the
        // manager drops the repository.
        RepositoryType[] reps = config.getConfig().getRepositoryArray();
        for (int i = 0; i < reps.length; i++) {
            RepositoryType rep = reps[i];
            if (rep.getName().equals(repname)) {
                config.getConfig().removeRepository(i);
                break;
            }
        }

        AppConfig.getsConfig().saveConfig();
        rm.reloadList();
        return "success";

    }

    /**
     * Registers the new repository, saves, reloads the manager's list so the repository is picked
     * up, and echoes the stored XML back.
     */
    private String add(RepositoryType newRep) throws IOException, ConfigException {
        AppConfig.getsConfig().addRepositoryType(newRep);
        AppConfig.getsConfig().saveConfig();
        RepositoryManager rm = AppConfig.getsConfig().getRepositoryManager();
        rm.reloadList();

        return send(newRep);
    }

    /**
     * Like delete, this needs a stopped repository. It then puts the new element at the same array
     * index, so the repository keeps its position in the config.
     */
    private String update(ConfigDocument config, RepositoryType old, RepositoryType newRep) throws IOException {
        String repname = old.getName();
        RepositoryHandle h = AppConfig.getsConfig().getRepositoryManager().getRepository(repname);
        if (h == null) {
            return "notfound";
        }

        if (!h.isStopped()) {
            Logs.APP_LOG.warn("Repository needs to be stopped");
            return "notfound";
        }

        RepositoryType[] reps = config.getConfig().getRepositoryArray();
        for (int i = 0; i < reps.length; i++) {
            RepositoryType rep = reps[i];
            if (rep.getName().equals(repname)) {
                config.getConfig().setRepositoryArray(i, newRep);
                break;
            }
        }

        AppConfig.getsConfig().saveConfig();
        return send(newRep);
    }

    /**
     * Sets the security element on the first repository with this name and echoes it back;
     * "notfound" is returned when no name matches.
     */
    private String update(ConfigDocument config, String repname, RepSecurityType sec) throws IOException {
        RepositoryType[] reps = config.getConfig().getRepositoryArray();
        for (RepositoryType rep : reps) {
            if (rep.getName().equals(repname)) {
                rep.setSecurity(sec);
                AppConfig.getsConfig().saveConfig();
                return send(rep.getSecurity());
            }
        }

        return "notfound";
    }

    private String update(ConfigDocument config, RepositoryDefaultsType newDefaults) throws IOException {
        config.getConfig().setRepositoryDefaults(newDefaults);
        AppConfig.getsConfig().saveConfig();
        return send(config.getConfig().getRepositoryDefaults());
    }

    private String update(ConfigDocument config, RepSecurityType sec) throws IOException {
        config.getConfig().getRepositoryDefaults().setSecurity(sec);
        AppConfig.getsConfig().saveConfig();
        return send(config.getConfig().getRepositoryDefaults().getSecurity());
    }

    /**
     * Returns the first repository whose name equals repname, or null when none does.
     */
    private RepositoryType getRepository(ConfigDocument config, String repname) {
        RepositoryType[] repositories = config.getConfig().getRepositoryArray();

        for (RepositoryType rep : repositories) {
            if (rep.getName().equals(repname)) {
                return rep;
            }
        }
        return null;
    }

    /**
     * setSaveOuter writes the element itself with its tag, not only its contents. The RootConfig
     * map is passed as namespaces assumed to be declared already, so they are not written out
     * again.
     */
    private String send(XmlObject xml) throws IOException {
        contentType = "text/xml";

        StringWriter out = new StringWriter();

        XmlOptions opts = new XmlOptions();
        opts.setSaveImplicitNamespaces(RootConfig.makeExplicitNamespaces());
        opts.setSaveOuter();
        xml.save(out, opts);

        resultBody = out.toString();
        return "success";

    }

    /**
     * A null or empty path selects the root, and a missing leading slash is added, so
     * "repository/foo" becomes "/repository/foo".
     */
    protected static String cleanSelect(String select) {
        if (StringUtil.nullOrEmpty(select)) {
            select = "/";
        }
        if (!select.startsWith("/")) {
            select = "/" + select;
        }
        return select;
    }
}
