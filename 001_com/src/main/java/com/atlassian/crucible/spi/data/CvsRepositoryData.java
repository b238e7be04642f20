/*
 * RepositoryData subtype that adds a directory string. Name, type and the enabled flag go to the
 * base constructor, and FIELD access binds dir next to the inherited fields.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class CvsRepositoryData extends RepositoryData {
    private String dir;

    public CvsRepositoryData() {
    }

    public CvsRepositoryData(String name, String type, boolean enabled, String dir) {
        super(name, type, enabled);
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }
}
