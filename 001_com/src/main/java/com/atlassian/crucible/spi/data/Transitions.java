/*
 * JAXB wrapper around a list of ActionData bound through its public field. The list is stored as
 * given and is null after the no-arg constructor.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Transitions {
    public List<ActionData> transitionData;

    public Transitions() {
    }

    public Transitions(List<ActionData> transitions) {
        this.transitionData = transitions;
    }
}
