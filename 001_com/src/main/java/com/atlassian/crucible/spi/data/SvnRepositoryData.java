/*
 * RepositoryData subtype that adds a URL and a path, both plain strings stored as given and bound
 * through FIELD access alongside the inherited fields.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SvnRepositoryData extends RepositoryData {
    private String url;
    private String path;

    public SvnRepositoryData() {
    }

    public SvnRepositoryData(String name, String type, boolean enabled, String url, String path) {
        super(name, type, enabled);
        this.url = url;
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }
}
