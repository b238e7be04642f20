/*
 * Base for the review module's actions, giving them injected managers, a transaction helper per
 * action instance, and shortcuts to the current request, user and principal held by the request
 * filter. Subclasses wrap database work in beginTx and commitTx, with rollbackTxIfNotCommited in a
 * finally block, so an exception thrown before the commit undoes the work. The project, repository
 * and user lists that the pages show are built from these shared lookups.
 */
package com.evbevex.crucible.actions;

import com.evbevex.crucible.filters.CrucibleFilter;
import com.evbevex.crucible.hibernate.TxHelper;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.crucible.model.managers.ProjectManager;
import com.evbevex.crucible.revision.source.Source;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.crucible.tags.ProjectUtil;
import com.evbevex.crucible.tags.ReviewUtil;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.web.CookiePreferences;
import com.evbevex.fisheye.web.PreferenceManager;
import com.opensymphony.xwork.ActionSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Resource;

/**
 * Base of the review module's WebWork actions: the current user, transactions and the lookups
 * every page needs.
 */
public class BaseAction extends ActionSupport {

    /**
     * Injected by resource name before the action runs.
     */
    @Resource(name = "projectManager")
    protected ProjectManager projectManager;

    @Resource(name = "sourceFactory")
    protected SourceFactory sourceFactory;

    @Resource(name = "crucibleUserManager")
    protected CrucibleUserManager userManager;

    /**
     * Each action gets its own helper, so the helper's committed flag tracks only this action's
     * transaction.
     */
    private final TxHelper txHelper = new TxHelper();

    protected void beginTx() {
        txHelper.beginTx();
    }

    protected void commitTx() {
        txHelper.commitTx();
    }

    protected void rollbackTxIfNotCommited() {
        txHelper.rollbackTxIfNotCommited();
    }

    public CrucibleUser getCurrentUser() {
        return CrucibleFilter.getCurrentUser();
    }

    public Principal getPrincipal() {
        return CrucibleFilter.getCurrentPrincipal();
    }

    /**
     * Returns null here, so getDefaultRepo gives null unless a subclass supplies a project.
     */
    public Project getProject() {
        return null;
    }

    protected String getParameter(String name) {
        return CrucibleFilter.getRequest().getParameter(name);
    }

    protected CookiePreferences getUserPreferences() {
        return PreferenceManager.getPreferences(CrucibleFilter.getRequest());
    }

    public List<CrucibleUser> getActiveUsers() throws DbException {
        return userManager.getActiveUsers();
    }

    public List<CrucibleUser> getUsers() throws DbException {
        return userManager.getUsers();
    }

    /**
     * Keeps, in the order of the visible projects, each project where the current principal may
     * create a review. The principal is read again for each project.
     */
    public List<Project> getProjectsCanCreateIn() {
        List<Project> projects = new ArrayList<Project>();
        for (Project p : ProjectUtil.getVisibleProjects()) {
            if (ReviewUtil.principalCanDoProjectAction(getPrincipal(), "action:createReview", p)) {
                projects.add(p);
            }
        }
        return projects;
    }

    public Source getDefaultRepo() {
        Project p = getProject();
        // The source is found by the project's default repository name.
        return p == null ? null : CrucibleFilter.getSource(p.getDefaultRepositoryName());
    }

    public List getProjectList() {
        return ProjectUtil.getVisibleProjects();
    }

    public Collection<Source> getRepositories() {
        return sourceFactory.getSources(getPrincipal());
    }
}
