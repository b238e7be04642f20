/*
 * JAXB bean describing one path entry by its name, with separate flags for whether it is a file,
 * whether it is a directory, and whether it is deleted at head.
 */
package com.atlassian.fisheye.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PathInfoData {
    private String name;
    /**
     * The constructor stores each flag as given and does not check the flags against each other;
     * flags missing from unmarshalled input read false.
     */
    private boolean file;
    private boolean directory;
    private boolean headDeleted;

    public PathInfoData() {
    }

    public PathInfoData(String name, boolean file, boolean directory, boolean headDeleted) {
        this.name = name;
        this.file = file;
        this.directory = directory;
        this.headDeleted = headDeleted;
    }

    public String getName() {
        return name;
    }

    public boolean isFile() {
        return file;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isHeadDeleted() {
        return headDeleted;
    }
}
