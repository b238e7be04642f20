/*
 * Holds a project's editable settings as plain fields for admin pages and forms, with reviewer
 * users as UserData and the permission scheme as its name. The Project constructor copies from the
 * model, and ProjectDataFactory.updateProject writes the values back. Operation objects give the
 * operations offered per project. Two helpers render default reviewer users and groups as
 * comma-separated text.
 */
package com.evbevex.crucible.actions.admin.project;

import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.Utils;
import com.evbevex.crucible.model.Project;
import com.evbevex.crucible.model.SuggestedReviewerConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Presentation data class for {@link com.evbevex.crucible.model.Project}
 */
public class ProjectData {
    private int id;
    private String name;
    private String key;
    private Set<UserData> defaultReviewerUsers;
    private Set<UserData> allowedReviewerUsers;
    private Set<String> defaultReviewerGroups;
    private Set<String> allowedReviewerGroups;
    private UserData defaultModerator;
    private String defaultRepositoryName;
    private String permissionSchemeName;
    private boolean allowReviewersToJoin;
    private boolean storeRevisions;
    /**
     * Starts as a fresh config, so an instance made by the no-argument constructor has one; the
     * Project constructor replaces it with the project's own.
     */
    private SuggestedReviewerConfig suggestedReviewerConfig = new SuggestedReviewerConfig();

    /**
     * Inner, non-static class: getOpParameters reads the enclosing ProjectData's id at call time,
     * so Edit on project 5 yields "op=Edit&id=5".
     */
    public class Operation {
        private String name;

        public Operation(String name) {
            this.name = name;
        }

        public String getOpName() {
            return name;
        }

        public String getOpParameters() {
            return "op=" + name + "&id=" + getId();
        }
    }

    public ProjectData() {
    }

    public ProjectData(Project p) {
        // A project whose id is null maps to 0, which ProjectDataFactory.updateProject rejects
        // since it needs an id of at least 1.
        this.id = p.getId() == null ? 0 : p.getId();
        this.name = p.getName();
        this.key = p.getKey();
        this.defaultReviewerUsers = Utils.crucibleUsersToUserDataSet(p.getDefaultReviewerUsers());
        // Group names are copied into new HashSets, so changes to these sets do not reach the
        // project's own group collections.
        this.defaultReviewerGroups = new HashSet<String>(p.getDefaultReviewerGroups());
        this.allowedReviewerUsers = Utils.crucibleUsersToUserDataSet(p.getAllowedReviewerUsers());
        this.allowedReviewerGroups = new HashSet<String>(p.getAllowedReviewerGroups());
        this.defaultModerator = Utils.crucibleUserToUserData(p.getDefaultModerator());
        this.defaultRepositoryName = p.getDefaultRepositoryName();
        // A project without a permission scheme gets a null name rather than an exception.
        this.permissionSchemeName = p.getPermissionScheme() == null ? null : p.getPermissionScheme().getName();
        this.allowReviewersToJoin = p.isAllowReviewersToJoin();
        this.storeRevisions = p.isStoreRevisions();
        this.suggestedReviewerConfig = p.getSuggestedReviewerConfig();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SuggestedReviewerConfig getSuggestedReviewerConfig() {
        return suggestedReviewerConfig;
    }

    public void setSuggestedReviewerConfig(SuggestedReviewerConfig suggestedReviewerConfig) {
        this.suggestedReviewerConfig = suggestedReviewerConfig;
    }

    public void setDefaultModerator(UserData defaultModerator) {
        this.defaultModerator = defaultModerator;
    }

    public void setDefaultRepositoryName(String defaultRepositoryName) {
        this.defaultRepositoryName = defaultRepositoryName;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public UserData getDefaultModerator() {
        return defaultModerator;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getPermissionSchemeName() {
        return permissionSchemeName;
    }

    public void setPermissionSchemeName(String permissionSchemeName) {
        this.permissionSchemeName = permissionSchemeName;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }

    public void setAllowReviewersToJoin(boolean allowReviewersToJoin) {
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public List<Operation> getOperations() {
        // The project with id 1 is offered only Edit; every other id also gets Delete.
        if (id == 1) {
            return Arrays.asList(new Operation("Edit"));
        } else {
            return Arrays.asList(new Operation("Edit"), new Operation("Delete"));
        }
    }

    public Set<UserData> getDefaultReviewerUsers() {
        return defaultReviewerUsers;
    }

    public void setDefaultReviewerUsers(Set<UserData> defaultReviewerUsers) {
        this.defaultReviewerUsers = defaultReviewerUsers;
    }

    public Set<UserData> getAllowedReviewerUsers() {
        return allowedReviewerUsers;
    }

    public void setAllowedReviewerUsers(Set<UserData> allowedReviewerUsers) {
        this.allowedReviewerUsers = allowedReviewerUsers;
    }

    public Set<String> getDefaultReviewerGroups() {
        return defaultReviewerGroups;
    }

    public void setDefaultReviewerGroups(Set<String> defaultReviewerGroups) {
        this.defaultReviewerGroups = defaultReviewerGroups;
    }

    public Set<String> getAllowedReviewerGroups() {
        return allowedReviewerGroups;
    }

    public void setAllowedReviewerGroups(Set<String> allowedReviewerGroups) {
        this.allowedReviewerGroups = allowedReviewerGroups;
    }

    public boolean isStoreRevisions() {
        return storeRevisions;
    }

    public void setStoreRevisions(boolean storeRevisions) {
        this.storeRevisions = storeRevisions;
    }

    public String getDefaultReviewerUsersAsString() {
        return collectionToCommaSepString(getDefaultReviewerUsers());
    }

    public String getDefaultReviewerGroupsAsString() {
        return collectionToCommaSepString(getDefaultReviewerGroups());
    }

    /**
     * Joins toString values with ", ": {"a","b"} gives "a, b", one element gives just that
     * element, and an empty collection gives "". Order follows the collection's iteration order,
     * which for a HashSet is not fixed.
     */
    private String collectionToCommaSepString(Collection<?> it) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for (Object u : it) {
            sb.append(sep).append(u.toString());
            sep = ", ";
        }
        return sb.toString();
    }
}
