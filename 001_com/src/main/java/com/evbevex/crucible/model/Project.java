/*
 * Holds a review project's settings: key and name, two flags, a default repository name and
 * moderator, a permission scheme, and default and allowed reviewers, each given both as users and
 * as group names. The two reviewer getters expand the group names into users through
 * CrucibleUserManager and merge them with the named users. Equality and hashing go by the database
 * id only, so two distinct unsaved projects are never equal.
 */
package com.evbevex.crucible.model;

import com.evbevex.crucible.model.managers.CrucibleUserManager;
import com.evbevex.fisheye.rep.DbException;

import java.util.HashSet;
import java.util.Set;

/**
 * A review project: its key prefixes review perma ids, its permission scheme governs who may do
 * what, and it names the default moderator, reviewers and repository of new reviews.
 */
public class Project {
    private Integer id;
    private String key;
    private String name;
    private boolean storeRevisions;
    private boolean allowReviewersToJoin;
    private String defaultRepositoryName;
    private CrucibleUser defaultModerator;
    private PermissionScheme permissionScheme;
    private Set<CrucibleUser> defaultReviewerUsers = new HashSet<CrucibleUser>();
    private Set<String> defaultReviewerGroups = new HashSet<String>();
    private Set<CrucibleUser> allowedReviewerUsers = new HashSet<CrucibleUser>();
    private Set<String> allowedReviewerGroups = new HashSet<String>();
    /**
     * Starts with its own config object, so the getter returns a usable value before any setter is
     * called.
     */
    private SuggestedReviewerConfig suggestedReviewerConfig = new SuggestedReviewerConfig();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isStoreRevisions() {
        return storeRevisions;
    }

    public void setStoreRevisions(boolean storeRevisions) {
        this.storeRevisions = storeRevisions;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(boolean allowReviewersToJoin) {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public CrucibleUser getDefaultModerator() {
        return defaultModerator;
    }

    public void setDefaultModerator(CrucibleUser defaultModerator) {
        this.defaultModerator = defaultModerator;
    }

    public PermissionScheme getPermissionScheme() {
        return permissionScheme;
    }

    public void setPermissionScheme(PermissionScheme permissionScheme) {
        this.permissionScheme = permissionScheme;
    }

    public Set<CrucibleUser> getDefaultReviewerUsers() {
        return defaultReviewerUsers;
    }

    public void setDefaultReviewerUsers(Set<CrucibleUser> defaultReviewerUsers) {
        this.defaultReviewerUsers = defaultReviewerUsers;
    }

    public Set<String> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    public void setDefaultReviewerGroups(Set<String> defaultReviewerGroups) {
        this.defaultReviewerGroups = defaultReviewerGroups;
    }

    public Set<CrucibleUser> getAllowedReviewerUsers() {
        return allowedReviewerUsers;
    }

    public void setAllowedReviewerUsers(Set<CrucibleUser> allowedReviewerUsers) {
        this.allowedReviewerUsers = allowedReviewerUsers;
    }

    public Set<String> getAllowedReviewerGroups() {
        return allowedReviewerGroups;
    }

    public void setAllowedReviewerGroups(Set<String> allowedReviewerGroups) {
        this.allowedReviewerGroups = allowedReviewerGroups;
    }

    public SuggestedReviewerConfig getSuggestedReviewerConfig() {
        return suggestedReviewerConfig;
    }

    public void setSuggestedReviewerConfig(SuggestedReviewerConfig suggestedReviewerConfig) {
        this.suggestedReviewerConfig = suggestedReviewerConfig;
    }

    /**
     * The default reviewer users plus every member of the default reviewer groups.
     */
    public Set<CrucibleUser> getDefaultReviewers() throws DbException {
        return usersAndGroupMembers(defaultReviewerUsers, defaultReviewerGroups);
    }

    /**
     * The allowed reviewer users plus every member of the allowed groups; empty means anyone.
     */
    public Set<CrucibleUser> getAllowedReviewers() throws DbException {
        return usersAndGroupMembers(allowedReviewerUsers, allowedReviewerGroups);
    }

    /**
     * Copies the user set before adding to it, so the project's own set is never changed. Because
     * the result is a HashSet, a user who is named directly and also belongs to a group appears
     * once, as far as CrucibleUser equality allows. A DbException from a group lookup is passed on
     * to the caller.
     */
    private static Set<CrucibleUser> usersAndGroupMembers(Set<CrucibleUser> users, Set<String> groups) throws DbException {
        Set<CrucibleUser> result = new HashSet<CrucibleUser>(users);
        // A user manager is created only when there are group names to resolve. With no groups,
        // the result is just the copy of the users.
        if (!groups.isEmpty()) {
            CrucibleUserManager um = new CrucibleUserManager();
            for (String group : groups) {
                result.addAll(um.getGroupOfUsers(group));
            }
        }
        return result;
    }

    /**
     * Reviews point at their project, so nothing is held here; the review row goes with its delete.
     */
    public void removeReview(Review review) {
        // Clears the link only when the review's project equals this one, which means by id. A
        // review of another project is left untouched, and so is one whose project is an unsaved
        // project held as a different object.
        if (this.equals(review.getProject())) {
            review.setProject(null);
        }
    }

    public String toString() {
        return key;
    }

    /**
     * The identity check comes first, so an unsaved project still equals itself. Otherwise both
     * ids must be non-null and equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (id == null) return false;
        if (o instanceof Project) {
            Integer oid = ((Project) o).getId();
            return oid != null && id.equals(oid);
        }
        return false;
    }

    public int hashCode() {
        // Consistent with equals. Every unsaved project hashes to 0, and a saved one hashes to its
        // id, so id 42 gives 42.
        return id == null ? 0 : id;
    }
}
