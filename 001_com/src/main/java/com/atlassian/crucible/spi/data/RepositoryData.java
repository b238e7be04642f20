/*
 * Abstract JAXB base for CvsRepositoryData, P4RepositoryData, SvnRepositoryData and
 * PluginRepositoryData, holding the name, type string and enabled flag they share. It is not a
 * root element itself, so it only appears in XML through a subclass.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RepositoryData {
    private String name;
    private String type;
    private boolean enabled;

    public RepositoryData() {
    }

    public RepositoryData(String name, String type, boolean enabled) {
        this.name = name;
        this.type = type;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
