/*
 * JAXB bean that names one file revision by path and revision string; ChangesetData holds a list
 * of these for its changed files.
 */
package com.atlassian.fisheye.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class FileRevisionKeyData {
    private String path;
    private String rev;

    public FileRevisionKeyData() {
    }

    public FileRevisionKeyData(String path, String rev) {
        this.path = path;
        this.rev = rev;
    }

    public String getPath() {
        return path;
    }

    public String getRev() {
        return rev;
    }
}
