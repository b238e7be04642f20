/*
 * A mutable bean holding one grant that lets every logged-in user perform a named action under a
 * given permission scheme. Two grants are equal when their scheme and action name match, and the
 * id plays no part in that.
 */
package com.evbevex.crucible.model.principalAssociations;

import com.evbevex.crucible.model.PermissionScheme;

/**
 * Grants an action of a permission scheme to every logged-in user.
 */
public class AllUserPA {
    /**
     * Both constructors leave this null, so it is filled only through setId.
     */
    private Integer id;
    private PermissionScheme ps;
    private String actionName;

    public AllUserPA() {
    }

    public AllUserPA(PermissionScheme ps, String actionName) {
        this.ps = ps;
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

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AllUserPA)) return false;
        AllUserPA other = (AllUserPA) o;
        return eq(ps, other.ps) && eq(actionName, other.actionName);
    }

    /**
     * Hashes only the action name. This stays consistent with equals, because equal grants share
     * that name, but grants that differ only in scheme land on the same hash.
     */
    public int hashCode() {
        return (actionName == null ? 0 : actionName.hashCode());
    }

    /**
     * Treats two nulls as equal and a null against a non-null as unequal; otherwise it defers to
     * equals.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
