/*
 * Keeps the system admin user and group names in the global config, editing them in place. Each
 * read copies the config's array into a sorted set, and each add or remove works on that copy and
 * writes the whole array back only when the set changed. Reads and edits synchronize on this
 * object, so two edits cannot overwrite each other.
 */
package com.evbevex.fisheye.user;

import com.evbevex.fisheye.AppConfig;
import com.evbevex.fisheye.config1.SystemAdmins;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The users and groups with system admin rights, kept in the config's security/admins/system-admins
 * element. Changes are made to the config in memory; the caller saves it.
 */
public class AdminUserConfig {

    /**
     * Fetched from the global config on every call rather than held in a field.
     */
    private SystemAdmins getSystemAdmins() {
        return AppConfig.getsConfig().getConfig().getSecurity().getAdmins().getSystemAdmins();
    }

    public synchronized Set<String> getUserSet() {
        // The TreeSet sorts and drops duplicates, so {"bob","amy","bob"} becomes [amy, bob].
        return new TreeSet<String>(Arrays.asList(getSystemAdmins().getUserArray()));
    }

    public synchronized Set<String> getGroupSet() {
        return new TreeSet<String>(Arrays.asList(getSystemAdmins().getGroupArray()));
    }

    public boolean isAdminUser(String username) {
        return getUserSet().contains(username);
    }

    public boolean isAdminGroup(String group) {
        return getGroupSet().contains(group);
    }

    public boolean areSysAdminsSet() {
        SystemAdmins sa = getSystemAdmins();
        // True if there is at least one admin user or at least one admin group.
        return sa.getUserArray().length > 0 || sa.getGroupArray().length > 0;
    }

    public synchronized void addUser(String username) {
        Set<String> users = getUserSet();
        // A duplicate name leaves the config as it was; otherwise the new array is written in
        // sorted order.
        if (users.add(username)) {
            getSystemAdmins().setUserArray(users.toArray(new String[users.size()]));
        }
    }

    public synchronized void removeUser(String username) {
        Set<String> users = getUserSet();
        if (users.remove(username)) {
            getSystemAdmins().setUserArray(users.toArray(new String[users.size()]));
        }
    }

    public synchronized void addGroup(String group) {
        Set<String> groups = getGroupSet();
        if (groups.add(group)) {
            getSystemAdmins().setGroupArray(groups.toArray(new String[groups.size()]));
        }
    }

    public synchronized void removeGroup(String group) {
        Set<String> groups = getGroupSet();
        if (groups.remove(group)) {
            getSystemAdmins().setGroupArray(groups.toArray(new String[groups.size()]));
        }
    }
}
