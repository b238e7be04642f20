/*
 * Bean for a stored metrics definition: its version number and the raw definition text that
 * MetricsConfig parses.
 */
package com.evbevex.crucible.configuration.metrics;

/**
 * A stored metrics definition: one line per field, "scope|name|label|1=Name;2=Name".
 */
public class MetricsConfigDef {
    private Integer version;
    private String definition;

    /**
     * The empty constructor and the setters let Hibernate build and fill instances.
     */
    public MetricsConfigDef() {
    }

    public MetricsConfigDef(Integer version, String definition) {
        this.version = version;
        this.definition = definition;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
