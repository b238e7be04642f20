/*
 * JAXB data object carrying only a changeset id. The no-arg constructor leaves the id null for
 * unmarshalling to fill, and FIELD access binds it without a setter.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangesetData {
    private String csid;

    public ChangesetData() {
    }

    public ChangesetData(String csid) {
        this.csid = csid;
    }

    public String getCsid() {
        return csid;
    }
}
