/*
 * JAXB data object that names a user by user name and display name. Equality and hashing use only
 * the user name, so UserData and its ReviewerData subtype can be compared and used as keys by user
 * name.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class UserData {
    private String userName;
    private String displayName;

    public UserData() {
    }

    public UserData(String userName, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
    }

    public String getUserName() {
        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The display name is ignored, so two objects with the same user name and different display
     * names are equal. A null userName equals nothing, itself included, yet it hashes to 0.
     */
    public boolean equals(Object o) {
        return o instanceof UserData && userName != null && userName.equals(((UserData) o).userName);
    }

    public int hashCode() {
        return userName == null ? 0 : userName.hashCode();
    }
}
