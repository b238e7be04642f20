/*
 * Describes one repository as a name, an enabled flag and a run state, bound to XML through its
 * fields. The nested State enum maps the text form of a state back to a constant.
 */
package com.atlassian.fisheye.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class RepositoryData {
    private String name;
    private boolean enabled;
    private State state;

    /**
     * The no-argument constructor lets the XML binding create an empty instance and then fill its
     * fields.
     */
    public RepositoryData() {
    }

    public RepositoryData(String name, boolean enabled, State state) {
        this.name = name;
        this.enabled = enabled;
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public State getState() {
        return state;
    }

    public enum State {
        STOPPED("Stopped"), STARTING("Starting"), RUNNING("Running"), STOPPING("Stopping"), UNKNOWN(null);

        private final String description;

        State(String description) {
            this.description = description;
        }

        /**
         * Matches the text exactly and case-sensitively, so "Running" gives RUNNING but "running"
         * or null gives UNKNOWN. UNKNOWN's own null description is skipped, so UNKNOWN is returned
         * only as the fallback.
         */
        public static State getState(String description) {
            for (State s : values()) {
                if (s.description != null && s.description.equals(description)) {
                    return s;
                }
            }
            return UNKNOWN;
        }
    }
}
