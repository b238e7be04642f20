/*
 * RepositoryData subtype that records a plugin key, an availability flag, and description and
 * state text. Its field names match SCMRepository's getDescription, getStateDescription and
 * isAvailable. All values are fixed by the constructor or by unmarshalling.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginRepositoryData extends RepositoryData {
    private String pluginKey;
    /**
     * Stored apart from the inherited enabled flag, so a repository can be enabled yet not
     * available, or the other way round.
     */
    private boolean available;
    private String description;
    private String stateDescription;

    public PluginRepositoryData() {
    }

    public PluginRepositoryData(String name, String type, boolean enabled, String pluginKey, boolean available, String description, String stateDescription) {
        super(name, type, enabled);
        this.pluginKey = pluginKey;
        this.available = available;
        this.description = description;
        this.stateDescription = stateDescription;
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getDescription() {
        return description;
    }

    public String getStateDescription() {
        return stateDescription;
    }
}
