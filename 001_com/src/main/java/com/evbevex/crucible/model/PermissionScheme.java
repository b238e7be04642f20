/*
 * Holds a scheme name and five sets of grant objects, one set per kind of principal: anonymous,
 * all users, named users, groups and review roles. Each add method builds a grant that refers back
 * to this scheme and puts it into the matching set. The sets start empty and can be replaced
 * wholesale through the setters. toString gives only the name.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.principalAssociations.AllUserPA;
import com.evbevex.crucible.model.principalAssociations.AnonymousPA;
import com.evbevex.crucible.model.principalAssociations.GroupPA;
import com.evbevex.crucible.model.principalAssociations.RolePA;
import com.evbevex.crucible.model.principalAssociations.UserPA;

import java.util.HashSet;
import java.util.Set;

/**
 * A named set of grants: which actions anonymous users, all users, named users, groups and review
 * roles may do. Each grant is one principal association row.
 */
public class PermissionScheme {
    private Integer id;
    private String name;
    /**
     * HashSets, so adding a grant equal to one already held leaves the set unchanged. What counts
     * as equal is decided by the grant classes.
     */
    private Set<AnonymousPA> anonymousPAs = new HashSet<AnonymousPA>();
    private Set<AllUserPA> allUsersPAs = new HashSet<AllUserPA>();
    private Set<UserPA> userPAs = new HashSet<UserPA>();
    private Set<GroupPA> groupPAs = new HashSet<GroupPA>();
    private Set<RolePA> reviewRolePAs = new HashSet<RolePA>();

    public PermissionScheme() {
    }

    public PermissionScheme(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<AnonymousPA> getAnonymousPAs() {
        return anonymousPAs;
    }

    public void setAnonymousPAs(Set<AnonymousPA> anonymousPAs) {
        this.anonymousPAs = anonymousPAs;
    }

    public Set<AllUserPA> getAllUsersPAs() {
        return allUsersPAs;
    }

    public void setAllUsersPAs(Set<AllUserPA> allUsersPAs) {
        this.allUsersPAs = allUsersPAs;
    }

    public Set<UserPA> getUserPAs() {
        return userPAs;
    }

    public void setUserPAs(Set<UserPA> userPAs) {
        this.userPAs = userPAs;
    }

    public Set<GroupPA> getGroupPAs() {
        return groupPAs;
    }

    public void setGroupPAs(Set<GroupPA> groupPAs) {
        this.groupPAs = groupPAs;
    }

    public Set<RolePA> getReviewRolePAs() {
        return reviewRolePAs;
    }

    public void setReviewRolePAs(Set<RolePA> reviewRolePAs) {
        this.reviewRolePAs = reviewRolePAs;
    }

    /**
     * Builds the grant with this scheme as its owner and only an action name, because anonymous
     * and all-users grants take no principal name.
     */
    public void addAnonAction(String actionName) {
        anonymousPAs.add(new AnonymousPA(this, actionName));
    }

    public void addAllUsersAction(String actionName) {
        allUsersPAs.add(new AllUserPA(this, actionName));
    }

    /**
     * Takes the principal name first and the action name second. The group and role variants below
     * use the same order.
     */
    public void addUserAction(String userName, String actionName) {
        userPAs.add(new UserPA(this, userName, actionName));
    }

    public void addGroupAction(String groupName, String actionName) {
        groupPAs.add(new GroupPA(this, groupName, actionName));
    }

    public void addReviewRoleAction(String roleName, String actionName) {
        reviewRolePAs.add(new RolePA(this, roleName, actionName));
    }

    /**
     * Null for a scheme made with the no-argument constructor until setName is called.
     */
    public String toString() {
        return name;
    }
}
