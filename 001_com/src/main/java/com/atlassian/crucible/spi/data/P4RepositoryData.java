/*
 * RepositoryData subtype that adds a server name, a port and a path, bound through FIELD access
 * and set only by the constructor or by unmarshalling.
 */
package com.atlassian.crucible.spi.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class P4RepositoryData extends RepositoryData {
    private String server;
    /**
     * Primitive int, so it is 0 after the no-arg constructor when unmarshalling supplies no value.
     */
    private int port;
    private String path;

    public P4RepositoryData() {
    }

    public P4RepositoryData(String name, String type, boolean enabled, String server, int port, String path) {
        super(name, type, enabled);
        this.server = server;
        this.port = port;
        this.path = path;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }
}
