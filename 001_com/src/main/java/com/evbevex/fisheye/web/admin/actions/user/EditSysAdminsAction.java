/*
 * Lets an administrator grant or revoke system-admin rights for users and groups. The request
 * binds the four name arrays through their setters, which drop names that would change nothing by
 * checking them against admin and non-admin lists loaded lazily from the admin user configuration.
 * execute then applies only the lists whose switch field is non-empty, saves the application
 * config, and clears the cached lists so the page getters reload them. The setters therefore need
 * the admin user manager to be reachable while parameters are bound.
 */
package com.evbevex.fisheye.web.admin.actions.user;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.rep.DbException;
import com.evbevex.fisheye.user.AdminUserConfig;
import com.evbevex.fisheye.util.StringUtil;
import com.evbevex.fisheye.web.admin.actions.BaseAdminAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class EditSysAdminsAction extends BaseAdminAction {

    /**
     * Defaults are empty so that execute can loop over a list whose parameter was never sent.
     */
    private List<String> addGroups = Collections.emptyList();
    private List<String> removeGroups = Collections.emptyList();
    private List<String> addUsers = Collections.emptyList();
    private List<String> removeUsers = Collections.emptyList();

    /**
     * execute reads these only through StringUtil.nullOrEmpty, as switches that choose which of
     * the four lists is applied.
     */
    private String addUser;
    private String removeUser;
    private String addGroup;
    private String removeGroup;

    /**
     * Lazily filled caches shared by the setters and the getters.
     */
    private Set<String> adminGroups;
    private Set<String> adminUsers;
    private List<String> nonAdminGroups;
    private List<String> nonAdminUsers;

    /**
     * Copies the array into a mutable list, then drops groups that are already admins; for example
     * ["dev","ops"] with admin groups {"ops"} leaves ["dev"].
     */
    public void setAddGroups(String[] addGroups) {
        this.addGroups = new LinkedList<String>(Arrays.asList(addGroups));
        this.addGroups.removeAll(getAdminGroups());
    }

    /**
     * Drops every name on the non-admin group list, so a known group that is not an admin is not
     * passed to removeGroup.
     */
    public void setRemoveGroups(String[] removeGroups) {
        this.removeGroups = new LinkedList<String>(Arrays.asList(removeGroups));
        this.removeGroups.removeAll(getNonAdminGroups());
    }

    public void setAddUsers(String[] addUsers) {
        this.addUsers = new LinkedList<String>(Arrays.asList(addUsers));
        this.addUsers.removeAll(getAdminUsers());
    }

    public void setRemoveUsers(String[] removeUsers) throws DbException {
        this.removeUsers = new LinkedList<String>(Arrays.asList(removeUsers));
        this.removeUsers.removeAll(getNonAdminUsers());
    }

    /**
     * Users are handled before groups, and the config is saved once after all four lists instead
     * of after each change.
     */
    public String execute() throws Exception {

        AdminUserConfig aum = getAdminUserManager();

        if (!StringUtil.nullOrEmpty(addUser)) {
            for (String user : addUsers) {
                aum.addUser(user);
            }
        }
        if (!StringUtil.nullOrEmpty(removeUser)) {
            for (String user : removeUsers) {
                aum.removeUser(user);
            }
        }

        if (!StringUtil.nullOrEmpty(addGroup)) {
            for (String group : addGroups) {
                aum.addGroup(group);
            }
        }
        if (!StringUtil.nullOrEmpty(removeGroup)) {
            for (String group : removeGroups) {
                aum.removeGroup(group);
            }
        }

        AppConfig.getsConfig().saveConfig();
        // the page shows the lists as they are now, not as the setters read them
        adminGroups = null;
        adminUsers = null;
        nonAdminGroups = null;
        nonAdminUsers = null;

        return "success";
    }

    public Set<String> getAdminGroups() {
        if (adminGroups == null) {
            adminGroups = getAdminUserManager().getGroupSet();
        }
        return adminGroups;
    }

    public Set<String> getAdminUsers() {
        if (adminUsers == null) {
            adminUsers = getAdminUserManager().getUserSet();
        }
        return adminUsers;
    }

    /**
     * A copy of getGroupNames minus the admin groups; for example names [dev, ops, qa] with admins
     * {ops} give [dev, qa].
     */
    public List<String> getNonAdminGroups() {
        if (nonAdminGroups == null) {
            nonAdminGroups = new LinkedList<String>(getGroupNames());
            nonAdminGroups.removeAll(getAdminGroups());
        }
        return nonAdminGroups;
    }

    /**
     * Starts from every username the user manager reports and removes the admin users; the result
     * stays cached until execute clears it.
     */
    public List<String> getNonAdminUsers() throws DbException {
        if (nonAdminUsers == null) {
            nonAdminUsers = getUserManager().getAllUsernames();
            nonAdminUsers.removeAll(getAdminUsers());
        }
        return nonAdminUsers;
    }

    public String getRemoveGroup() {
        return removeGroup;
    }

    public void setRemoveGroup(String removeGroup) {
        this.removeGroup = removeGroup;
    }

    public String getAddGroup() {
        return addGroup;
    }

    public void setAddGroup(String addGroup) {
        this.addGroup = addGroup;
    }

    public String getRemoveUser() {
        return removeUser;
    }

    public void setRemoveUser(String removeUser) {
        this.removeUser = removeUser;
    }

    public String getAddUser() {
        return addUser;
    }

    public void setAddUser(String addUser) {
        this.addUser = addUser;
    }

}
