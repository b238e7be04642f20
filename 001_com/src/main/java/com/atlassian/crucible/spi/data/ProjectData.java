/*
 * JAXB data object for a project: numeric id, name, key, default repository name, permission
 * scheme id, and whether reviewers may join. FIELD access binds every field, and there are no
 * setters.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ProjectData {
    /**
     * This field and permissionSchemeId are primitives, so both read 0 when unmarshalling leaves
     * them out.
     */
    private int id;
    private String name;
    private String key;
    /**
     * Holds only a repository name string, not a RepositoryData object.
     */
    private String defaultRepositoryName;
    private int permissionSchemeId;
    private boolean allowReviewersToJoin;

    public ProjectData() {
    }

    public ProjectData(int id, String name, String key, String defaultRepositoryName, int permissionSchemeId, boolean allowReviewersToJoin) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.defaultRepositoryName = defaultRepositoryName;
        this.permissionSchemeId = permissionSchemeId;
        this.allowReviewersToJoin = allowReviewersToJoin;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultRepositoryName() {
        return defaultRepositoryName;
    }

    public int getPermissionSchemeId() {
        return permissionSchemeId;
    }

    public boolean isAllowReviewersToJoin() {
        return allowReviewersToJoin;
    }
}
