/*
 * UserData extended with a reviewer's completed flag. equals and hashCode come from UserData and
 * ignore this flag, so a reviewer equals a plain UserData with the same user name.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ReviewerData extends UserData {
    private boolean completed;

    public ReviewerData() {
    }

    public ReviewerData(String userName, String displayName, boolean completed) {
        super(userName, displayName);
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }
}
