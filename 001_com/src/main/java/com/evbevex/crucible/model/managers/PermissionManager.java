package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.hibernate.HibernateUtil;
import com.evbevex.crucible.model.CrucibleUser;
import com.evbevex.crucible.model.PermissionScheme;
import com.evbevex.crucible.model.Principal;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.Review;
import com.evbevex.crucible.model.Role;
import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;
import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config.RootConfig;
import com.evbevex.fisheye.logging.Logs;
import com.evbevex.fisheye.rep.DbException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Static helpers over the current Hibernate session for permission schemes and their principal
 * associations. Nothing here opens or commits a transaction.
 */
public class PermissionManager {

    public static final String DEFAULT_PS_NAME = "default";

    //the string representation of this enum MUST be the names of the PA classes, as it is used as the HQL entity name
    private enum PrincipalAssocs {
        AnonymousPA,
        AllUserPA,
        UserPA,
        GroupPA,
        RolePA
    }


    private static Session session() {
        return HibernateUtil.currentSession();
    }

    public static void save(Object o) {
        session().save(o);
    }

    public static void delete(Object o) {
        session().delete(o);
    }

    /**
     * Get-or-create by name. An existing scheme with this name is returned unchanged.
     */
    public static PermissionScheme createPS(String name) {
        PermissionScheme ps = PermissionManager.findPS(name);
        if (ps == null) {
            ps = new PermissionScheme(name);
            session().save(ps);
        }
        return ps;
    }

    /**
     * Returns null when no scheme has this name. Hibernate's uniqueResult throws if several do.
     */
    public static PermissionScheme findPS(String name) {
        Query q = session().createQuery("select ps from PermissionScheme ps where ps.name = :name");
        q.setString("name", name);
        return (PermissionScheme) q.uniqueResult();
    }

    /**
     * List of permission schemes available
     * @return the permission schemes
     */
    public static List<PermissionScheme> getPermissionSchemes() {
        Query q = session().createQuery("from PermissionScheme");
        // The list is copied, so callers can modify it without touching the query result.
        // checkedList rejects non-PermissionScheme inserts at runtime.
        return Collections.checkedList(new LinkedList<PermissionScheme>(q.list()), PermissionScheme.class);
    }

    /**
     * Find all projects that use this permission scheme
     * @param ps - The permission scheme in question
     * @return - The list of projects
     */
    public static List<Project> getProjectsUsingPermScheme(PermissionScheme ps) {
        Query q = session().createQuery("select p from Project p where p.permissionScheme = :ps");
        q.setEntity("ps", ps);
        return q.list();
    }

    /**
     * Checks whether the principal may perform the action, either globally or through one of its roles in the review
     * @param scheme the permission scheme
     * @param p the principal
     * @param actionString the action name
     * @return true if the action is allowed
     */
    public static boolean canPrincipalDoAction(PermissionScheme scheme, Principal p, String actionString, GroupManager gm, Review review) {
        // Global grants are checked first. Review roles are only consulted when those fail.
        boolean canPrincipalDoAction = canPrincipalDoActionOnAllReviews(scheme, p, actionString, gm);
        if (canPrincipalDoAction){
            return true;
        }

        if (null != review){
            // Roles are held by the CrucibleUser, so the principal is looked up by user name. For
            // RolePA rows, the pid is the role name.
            CrucibleUser cu = CrucibleUserManager.getUserByName(p.getUserName());
            List<Role> roles = review.getUsersRoles(cu);
            for (Role role : roles) {
                //does any of the user's roles have the action?
                if (null != checkFor(PrincipalAssocs.RolePA.toString(), scheme, role.getName(), actionString)){
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Returns the subset of the given actions that the principal may perform
     * @param scheme the permission scheme
     * @param p the principal
     * @param actions the actions to check
     * @return the allowed actions
     */
    public static Collection<UserActionManager.Action> canPrincipalDoActions(PermissionScheme scheme, Principal p, Collection<UserActionManager.Action> actions, GroupManager gm, Review review)
    {

        // A HashSet, so an action granted through several roles appears once.
        Collection<UserActionManager.Action> allowedActions = new HashSet<UserActionManager.Action>();
        CrucibleUser cu = CrucibleUserManager.getUserByName(p.getUserName());
        if (null != review){
            // Roles are fetched once per call, not once per action.
            List<Role> roles = review.getUsersRoles(cu);
            for (UserActionManager.Action action : actions) {
                boolean canPrincipalDoAction = canPrincipalDoActionOnAllReviews(scheme, p, action.getName(), gm);
                if (canPrincipalDoAction){
                    allowedActions.add(action);
                } else {
                    if (null != review){
                        for (Role role : roles) {
                            //does any of the user's roles have the action?
                            if (null != checkFor(PrincipalAssocs.RolePA.toString(), scheme, role.getName(), action.getName())){
                                allowedActions.add(action);
                            }

                        }

                    }
                }
            }
        } else {
            //no review, only global permissions apply
            for (UserActionManager.Action action : actions) {
                boolean canPrincipalDoAction = canPrincipalDoActionOnAllReviews(scheme, p, action.getName(), gm);
                if (canPrincipalDoAction){
                    allowedActions.add(action);
                }
            }
        }
        return allowedActions;
    }

    /**
     * Returns all roles that can perform the given action
     * @param scheme the permission scheme
     * @param p the principal
     * @param actionString the action name
     * @return the names of the roles
     */
    public static Set<String> getSufficientRoles(PermissionScheme scheme, Principal p, String actionString) {
        HashSet<String> sufficientRoles = new HashSet<String>();
        // Only the scheme's RolePA rows are read. The result is the pids (role names) of those
        // granting actionString. An empty set means no role grants it.
        for (RolePA rpa : scheme.getReviewRolePAs()) {
            if (rpa.getActionName().equals(actionString)) {
                sufficientRoles.add(rpa.getPid());
            }
        }
        return sufficientRoles;
    }

    /**
     * Checks whether the principal may perform the action regardless of any review role
     * @param scheme the permission scheme
     * @param p the principal
     * @param actionString the action name
     * @return true if the action is allowed
     */
    public static boolean canPrincipalDoActionOnAllReviews(PermissionScheme scheme, Principal p, String actionString, GroupManager gm){

        // Anonymous access needs both config flags, and only AnonymousPA rows count for it. Checks
        // run cheapest-first: all users, then the user, then each group. The first match grants.
        if (p.equals(Principal.Anonymous.ANON)) {
            RootConfig root = AppConfig.getsConfig();
            if (!root.getConfig().getSecurity().getAllowAnon()) {
                return false;
            }
            if (!root.getConfig().getSecurity().getAllowCruAnon()){
                return false;
            }
            return null != checkFor(PrincipalAssocs.AnonymousPA.toString(), scheme, actionString);
        }

        if (checkFor(PrincipalAssocs.AllUserPA.toString(), scheme, actionString) != null) {
            return true;
        }

        if (checkFor(PrincipalAssocs.UserPA.toString(), scheme, p.getUserName(), actionString) != null) {
            return true;
        }

        try {
            List<String> groups = gm.getPrincipalGroups(p);
            if (groups != null) {
                for (String group : groups) {
                    if (checkFor(PrincipalAssocs.GroupPA.toString(), scheme, group, actionString) != null) {
                        return true;
                    }
                }
            }
        } catch (DbException e) {
            //if there is a problem looking up groups, default to  no access
            Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
        }
        return false;
    }

    /**
     * The table is spliced into HQL as an entity name, so it must be a PrincipalAssocs value.
     * Expects at most one row per scheme and action, because uniqueResult throws on several.
     */
    private static Object checkFor(String table, PermissionScheme scheme, String actionString) {
        Query q = PermissionManager.session().createQuery("from " + table + " where ps = :ps and actionName = :actionName");
        q.setEntity("ps", scheme);
        q.setString("actionName", actionString);
        return q.uniqueResult();
    }

    /**
     * Same as above, also matched on pid: the user name, group name or role name, depending on the
     * table.
     */
    private static Object checkFor(String table, PermissionScheme scheme, String pid, String actionString) {
        Query q = PermissionManager.session().createQuery("from " + table + " where ps = :ps and pid = :pid and actionName = :actionName");
        q.setEntity("ps", scheme);
        q.setString("pid", pid);
        q.setString("actionName", actionString);
        return q.uniqueResult();
    }


    public static Set<Project> getProjectsPrincipalCanDoActionIn(Principal principal, String actionName, GroupManager groupManager) {
        // A project can be reached through several associations. The set keeps each project once.
        HashSet<Project> results = new HashSet<Project>();
        if (principal.equals(Principal.Anonymous.ANON)) {
            //handle anonymous specially
            results.addAll(checkForActionInAnyScheme(PrincipalAssocs.AnonymousPA.toString(), actionName));
            return results;
        }

        //get all the projects available to the all principal
        results.addAll(checkForActionInAnyScheme(PrincipalAssocs.AllUserPA.toString(), actionName));

        //get all the projects available to the user principal
        results.addAll(checkForActionInAnyScheme(PrincipalAssocs.UserPA.toString(), principal.getUserName(), actionName));

        //get all the projects available to the principals groups
        try {
            List<String> groups = groupManager.getPrincipalGroups(principal);
            if (groups != null) {
                for (String group : groups) {
                    results.addAll(checkForActionInAnyScheme(PrincipalAssocs.GroupPA.toString(), group, actionName));
                }
            }
        } catch (DbException e) {
            //if there is a problem looking up groups, default to  no access
            Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
        }

        return results;
    }


    //convenience method that returns true is the user has permission to perform the given action in any project.
    public static boolean canPrincipalDoActionInAnyProject(Principal principal, String actionName, GroupManager groupManager) {
        // True if any project's scheme grants the action. Branches return as soon as one
        // association yields a project.
        if (principal.equals(Principal.Anonymous.ANON)) {
            //handle anonymous specially
            return !checkForActionInAnyScheme(PrincipalAssocs.AnonymousPA.toString(), actionName).isEmpty();
        }

        //special case for all principals
        if (!nullOrEmpty(checkForActionInAnyScheme(PrincipalAssocs.AllUserPA.toString(), actionName))) {
            return true;
        }

        //special case for this principal
        if (!nullOrEmpty(checkForActionInAnyScheme(PrincipalAssocs.UserPA.toString(), principal.getUserName(), actionName))) {
            return true;
        }

        //handle groups
        try {
            List<String> groups = groupManager.getPrincipalGroups(principal);
            if (groups != null) {
                for (String group : groups) {
                    if (!nullOrEmpty(checkForActionInAnyScheme(PrincipalAssocs.GroupPA.toString(), group, actionName))) {
                        return true;
                    }
                }
            }
        } catch (DbException e) {
            //if there is a problem looking up groups, default to  no access
            Logs.APP_LOG.warn("Problem looking up groups, group based permission skipped (denied).", e);
        }

        return false;
    }

    private static boolean nullOrEmpty(List l) {
        return null == l || l.isEmpty();
    }

    /**
     * Joins projects to associations through the shared scheme. A project appears once per
     * matching association row, so the list may repeat projects.
     */
    private static List<Project> checkForActionInAnyScheme(String table, String actionName) {
        Query q = PermissionManager.session().createQuery(
                "select proj from Project proj, " + table + " pa " +
                "where pa.actionName = :actionName " +
                "and proj.permissionScheme = pa.ps");

        q.setString("actionName", actionName);
        return q.list();
    }

    private static List<Project> checkForActionInAnyScheme(String table, String pid, String actionName) {
        Query q = PermissionManager.session().createQuery(
                "select proj from Project proj, " + table + " pa " +
                " where pa.pid = :pid and pa.actionName = :actionName and proj.permissionScheme = pa.ps");

        q.setString("pid", pid);
        q.setString("actionName", actionName);
        return q.list();
    }


    public static PermissionScheme getDefaultPermissionScheme() {
        // The default scheme is identified by id 1, not by name.
        PermissionScheme dps = (PermissionScheme) session().get(PermissionScheme.class, 1);
        return dps;
    }

    public static PermissionScheme createDefaultPS() {
        PermissionScheme ps = getDefaultPermissionScheme();
        if (ps == null){
            ps = new PermissionScheme(DEFAULT_PS_NAME);
            // The id is fixed to 1 so that getDefaultPermissionScheme finds this scheme.
            ps.setId(1);
            session().save(ps);
        }
        return ps;
    }

    /**
     * Copies an existing permission scheme and saves as a new PS
     * @param ps The PS to copy
     * @param name The name of the new PS
     * @return the newly created PS
     */
    public static PermissionScheme copyPermissionScheme(PermissionScheme ps, String name) {
        // createPS returns an existing scheme of that name. In that case the source's actions are
        // added to it instead of to a fresh scheme.
        PermissionScheme newPS = PermissionManager.createPS(name);
        for (AllUserPA pa : ps.getAllUsersPAs()) {
            newPS.addAllUsersAction(pa.getActionName());
        }
        for (AnonymousPA pa : ps.getAnonymousPAs()) {
            newPS.addAnonAction(pa.getActionName());
        }
        for (UserPA pa : ps.getUserPAs()) {
            newPS.addUserAction(pa.getPid(), pa.getActionName());
        }
        for (GroupPA pa : ps.getGroupPAs()) {
            newPS.addGroupAction(pa.getPid(), pa.getActionName());
        }
        for (RolePA pa : ps.getReviewRolePAs()) {
            newPS.addReviewRoleAction(pa.getPid(),pa.getActionName());
        }
        return newPS;
    }

    /**
     * Delete an existing PS and its PA's
     * @param ps The PS to delete
     */
    public static void deletePermissionScheme(PermissionScheme ps) {
        // Bulk HQL deletes bypass session cascades. The associations are removed first because
        // they reference the scheme deleted last.
        PermissionManager.session().createQuery("delete AllUserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        PermissionManager.session().createQuery("delete AnonymousPA where ps = :ps").setEntity("ps", ps).executeUpdate();


        PermissionManager.session().createQuery("delete UserPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        PermissionManager.session().createQuery("delete GroupPA where ps = :ps").setEntity("ps", ps).executeUpdate();
        PermissionManager.session().createQuery("delete RolePA where ps = :ps").setEntity("ps", ps).executeUpdate();

        //delete ps
        PermissionManager.delete(ps);
    }

}
