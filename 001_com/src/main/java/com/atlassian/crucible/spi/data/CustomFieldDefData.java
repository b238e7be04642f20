/*
 * JAXB data object describing a custom field definition by name, label and type, all plain
 * strings. FIELD access binds them without setters, and the no-arg constructor exists so
 * unmarshalling can create it.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldDefData {
    private String name;
    private String label;
    private String type;

    public CustomFieldDefData() {
    }

    public CustomFieldDefData(String name, String label, String type) {
        this.name = name;
        this.label = label;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }
}
