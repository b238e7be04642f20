/*
 * JAXB data object pairing an action's internal name with its display name. FIELD access binds the
 * private fields directly, since there are no setters, and the no-arg constructor lets
 * unmarshalling create instances.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ActionData {
    private String name;
    private String displayName;

    public ActionData() {
    }

    public ActionData(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
