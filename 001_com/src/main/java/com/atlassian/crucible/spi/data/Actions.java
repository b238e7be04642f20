/*
 * JAXB wrapper around a list of ActionData bound through its public field. The list is stored as
 * given, and it is null after the no-arg constructor.
 */
package com.atlassian.crucible.spi.data;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Actions {
    public List<ActionData> actionData;

    public Actions() {
    }

    public Actions(List<ActionData> actions) {
        this.actionData = actions;
    }
}
