/*
 * Shared base for the modes of the review file editor. It resolves the repository source for the
 * current path or the review's project, reads sticky per-session choices and runs each request in
 * a transaction. Execute either switches the review's default repository on the setRepo command or
 * calls doView. doView parses the wayback spec from the path's command string, may redirect to a
 * default path with a looked-up author, and otherwise resolves the source. Subclasses supply the
 * mode name and may override doView and getIdsToRemove; wbSpec is only filled once doView has run.
 */
package com.evbevex.crucible.actions.create;

import com.atlassian.fisheye.scm.CruciblePathInfo;
import com.evbevex.crucible.actions.ConstraintExplorer;
import com.evbevex.crucible.actions.PathInfoBaseAction;
import com.evbevex.crucible.actions.StoreStickyPreferenceAjaxAction;
import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.managers.LogManager;
import com.evbevex.crucible.revision.managers.ContentManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceException;
import com.evbevex.crucible.util.ReviewCreationHelper;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.Path;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.util.CompareUtil;
import com.evbevex.fisheye.web.UserProfile;
import com.evbevex.fisheye.web.UserProfileManager;
import com.evbevex.fisheye.web.WaybackSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public abstract class EditRevisionsAction extends PathInfoBaseAction implements ConstraintExplorer {

    /**
     * Result name returned by execute and doView whenever the request should be redirected.
     */
    protected static final String SUCCESS_REDIRECT = "successRedirect";
    protected WaybackSpec wbSpec;

    private ReviewCreationHelper createHelper;


    protected String command;
    private String repoName;
    private Source source;

    protected String attachMethod;
    protected String fromRevision;

    @Resource
    protected ContentManager contentManager;

    /**
     * A value set on the request wins. Otherwise the session's sticky preference map supplies it,
     * and with no map the result is null.
     */
    public String getAttachMethod() {
        if (attachMethod != null) return attachMethod;
        Map stickyMap = (Map) CrucibleFilter.getRequest().getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        return stickyMap == null ? null : (String) stickyMap.get("attachMethod");
    }

    public void setAttachMethod(final String attachMethod) {
        this.attachMethod = attachMethod;
    }

    /**
     * Same lookup as getAttachMethod, under the specificDiff key.
     */
    public String getFromRevision() {
        if (this.fromRevision != null) return this.fromRevision;
        Map stickyMap = (Map) CrucibleFilter.getRequest().getSession().getAttribute(StoreStickyPreferenceAjaxAction.SESSION_KEY);
        return stickyMap == null ? null : (String) stickyMap.get("specificDiff");
    }

    public void setFromRevision(final String fromRevision) {
        this.fromRevision = fromRevision;
    }

    /**
     * Created lazily once the source is available. On a SourceException it is logged and stays
     * null, so the next call tries again.
     */
    protected ReviewCreationHelper getCreateHelper() {
        if ( createHelper == null && getSource() != null && getSource().isAvailable()) {
            try {
                createHelper = new ReviewCreationHelper(getSource(), getReview(), contentManager);
            } catch (SourceException e) {
                Logs.APP_LOG.warn(e);
            }
        }
        return createHelper;
    }

    public abstract String getEditMode();

    public void setCommand(final String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setRepoName(final String repoName) {
        // The select's sentinel value maps to null here and back again in getRepoName, which reads
        // the review's default source rather than this field.
        this.repoName = RepoNameSelectHelper.convertSentinelToNull(repoName);
    }

    public WaybackSpec getWbSpec() {
        return wbSpec;
    }

    public String getRepoName() {
        return RepoNameSelectHelper.convertNullToSentinel(getReview().getDefaultSource());
    }

    public boolean isUsingRepo() {
        return getSource() != null;
    }

    /**
     * Tries three things in order. First the user's author mapping for that repository, then the
     * user name itself if the repository lists it among the authors at the root path, and
     * otherwise null. An error in either step is logged and falls through to the next step or to
     * null.
     */
    protected String getScmAuthor(String repname, final CrucibleUser author) {
        if (author == null) return null;
        if (repname == null) return null;

        String username = author.getUserName();
        try {
            UserProfileManager upm = AppConfig.getsConfig().getUserProfileManager();
            UserProfile up = upm.getProfile(username);
            UserProfile.AuthorMappings mappings = up.getAuthorMappings();
            String mapping = mappings.getAuthorForRep(repname);
            if (mapping != null) return mapping;
        }
        catch (DbException e) {
            Logs.APP_LOG.warn("problem retrieving user profile", e);
        }

        // not in the mappings, let's look for the author in the source repo.
        try {
            Source s = CrucibleFilter.getSource(repname);
            if (s == null || !s.isAvailable()) return null;
            List<String> authors = s.findAuthors(new Path());
            if ( ! authors.contains(username)) return null;
            return username;
        }
        catch (Exception e) {
            Logs.APP_LOG.warn("problem checking username", e);
        }

        return null;
    }

    /**
     * Resolved from the path's source name if present, else from the default repository of the
     * review's project. An unavailable source is still cached, so its reason is added as an action
     * error only on the first call.
     */
    public Source getSource() {
        if (source == null) {
            String repName = getPathInfo().getSourceName();
            if (repName != null) {
                source = CrucibleFilter.getSource(repName);
                if (source != null && !source.isAvailable()) {
                    addActionError(source.getReason());
                }
            }
            else {
                source = CrucibleFilter.getSource(getReview().getProject().getDefaultRepositoryName());
                if (source != null && !source.isAvailable()) {
                    addActionError(source.getReason());
                }
            }
        }
        return source;
    }

    public String getSourceName() {
        return getSource() == null ? "" : getSource().getName();
    }

    public boolean isRepositoryAvailable() {
        return getSource() != null && getSource().isAvailable();
    }

    public Path getFullPath() {
        return getPathInfo().getFullPath();
    }

    /**
     * The wayback spec's author is put first if the repository did not list it, so a non-null
     * author filter is always among the choices.
     */
    public List<String> getAvailableAuthors() {
        List<String> authors = new ArrayList<String>();
        if (isRepositoryAvailable()) {
            List<String> a = getSource().findAuthors(getPathInfo().getLocalPath());
            authors.addAll(a);
        }
        WaybackSpec wb = getWbSpec();
        if (wb != null && wb.getAuthor() != null && !authors.contains(wb.getAuthor())) {
            authors.add(0, wb.getAuthor());
        }
        return authors;
    }

    /**
     * Same merge as getAvailableAuthors, applied to branches.
     */
    public List<String> getAvailableBranches() {
        List<String> branches = new ArrayList<String>();
        CruciblePathInfo pi = getPathInfo();
        if (isRepositoryAvailable()) {
            List<String> b = getSource().findBranches(pi.getLocalPath());
            branches.addAll(b);
        }
        WaybackSpec wb = getWbSpec();
        if (wb != null && wb.getBranch() != null && !branches.contains(wb.getBranch())) {
            branches.add(0, wb.getBranch());
        }
        return branches;
    }

    protected void log(String message) {
        LogManager.log(getCurrentUser().getDisplayName() + " altering " + getReview().getPermaId() + message);
    }

    /**
     * setRepo saves only an actual change of default source and then redirects; any other command,
     * including null, renders the view. An exception from doView skips commitTx and leaves the
     * transaction to the finally block.
     */
    public String execute() throws Exception {
        try {
            beginTx();

            if ("setRepo".equals(command)) {
                if (!CompareUtil.equals(repoName, getReview().getDefaultSource())) {
                    log(" changing repository to \"" + repoName + "\"");
                    getReview().setDefaultSource(repoName);
                }
                command = SUCCESS_REDIRECT;
            } else {
                command = doView();
            }
            commitTx();
            return command;
        }
        finally {
            rollbackTxIfNotCommited();
        }
    }

    protected String doView() {
        // determine the wayback spec
        CruciblePathInfo pi = getPathInfo();
        // A null spec is replaced by an empty one, so the code below can read and set its author.
        wbSpec = WaybackSpec.fromCommandString(pi.getCommandString());
        if (wbSpec == null) wbSpec = new WaybackSpec();

        // maybe we want to set up a default path and or author
        if (pi.isEmpty() && getReview().getDefaultSource() != null) {
            String repname = pi.getSourceName();
            if (repname == null) repname = getReview().getDefaultSource();

            if (wbSpec.getAuthor() == null) {
                String author = getScmAuthor(repname, getReview().getAuthor());
                wbSpec.setAuthor(author);
            }

            setActionPathInfo(
                    wbSpec.getUrlCommand() + "/" +
                    repname + "/" +
                    pi.getLocalPath());

            return SUCCESS_REDIRECT;
        }

        // if we have any "jump to xxx" options then redirect
        if ( handleWaybackJump() ) return SUCCESS_REDIRECT;

        // Called for its side effect: resolving the source records an action error when the source
        // is unavailable.
        getSource();

        return "success";
    }

    /**
     * The base modes have nothing to remove; EditBrowseAction overrides this.
     */
    public List<String> getIdsToRemove() throws Exception {
        return new ArrayList<String>();
    }

    /**
     * Changeset-capable sources open on the changelog tab, and all others on browse.
     */
    public String getDefaultFileManagementTab() {
        if (getSource() != null && getSource().isChangesetCapable()) {
            return "changelog";
        }
        return "browse";
    }
}
