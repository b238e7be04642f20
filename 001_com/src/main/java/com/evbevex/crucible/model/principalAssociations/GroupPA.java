/*
 * A mutable bean holding one grant of a named action to the group in pid, under a permission
 * scheme. Two grants are equal when scheme, pid and action name all match, and the hash combines
 * the action name and pid.
 */
package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action of a permission scheme to a group; pid is the group name.
 */
public class GroupPA {
    private Integer id;
    private PermissionScheme ps;
    /**
     * Uses the group name as the principal, so grants for one group differ only in action name.
     */
    private String pid;
    private String actionName;

    public GroupPA() {
    }

    public GroupPA(PermissionScheme ps, String pid, String actionName) {
        this.ps = ps;
        this.pid = pid;
        this.actionName = actionName;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public PermissionScheme getPs() {
        return ps;
    }

    public void setPs(PermissionScheme ps) {
        this.ps = ps;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupPA)) return false;
        GroupPA other = (GroupPA) o;
        // Matches on all three of scheme, pid and action name, ignoring the id. A null field
        // equals only another null in the same field.
        return eq(ps, other.ps) && eq(pid, other.pid) && eq(actionName, other.actionName);
    }

    public int hashCode() {
        // The action name's hash is multiplied by 31 before the pid's hash is added, and a null
        // field counts as 0, so a grant with both fields null hashes to 0. The scheme is left out,
        // so grants that differ only in scheme collide but still compare unequal.
        return (actionName == null ? 0 : actionName.hashCode()) * 31 + (pid == null ? 0 : pid.hashCode());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
