/*
 * JAXB data object holding one custom field's name and value as plain strings. Both are null until
 * set by the constructor or by unmarshalling; FIELD access binds them without setters.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldData {
    private String name;
    private String value;

    public CustomFieldData() {
    }

    public CustomFieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
