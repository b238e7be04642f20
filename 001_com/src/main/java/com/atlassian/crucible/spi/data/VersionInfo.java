/*
 * JAXB data object reporting a release number and build date. Both are kept as plain strings, so
 * no date parsing happens here. FIELD access binds them without setters, and the no-arg
 * constructor is there for unmarshalling.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class VersionInfo {
    private String releaseNumber;
    private String buildDate;

    public VersionInfo() {
    }

    public VersionInfo(String releaseNumber, String buildDate) {
        this.releaseNumber = releaseNumber;
        this.buildDate = buildDate;
    }

    public String getReleaseNumber() {
        return releaseNumber;
    }

    public String getBuildDate() {
        return buildDate;
    }
}
