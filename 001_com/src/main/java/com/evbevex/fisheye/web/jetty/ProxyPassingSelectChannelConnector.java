package com.evbevex.fisheye.web.jetty;

import java.io.IOException;

import org.mortbay.io.EndPoint;
import org.mortbay.jetty.Request;
import org.mortbay.jetty.nio.SelectChannelConnector;

/**
 * The http connector. Behind a reverse proxy the configured proxy scheme, host and port are what
 * requests report, so the pages' own links point at the proxy. A null scheme or host and a port
 * of -1 mean not configured.
 */
public class ProxyPassingSelectChannelConnector extends SelectChannelConnector {
    private final String proxyScheme;
    private final String proxyHost;
    private final int proxyPort;

    public ProxyPassingSelectChannelConnector(String proxyScheme, String proxyHost, int proxyPort) {
        this.proxyScheme = proxyScheme;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public void customize(EndPoint endpoint, Request request) throws IOException {
        super.customize(endpoint, request);
        if (proxyScheme != null) {
            request.setScheme(proxyScheme);
        }
        if (proxyHost != null) {
            request.setServerName(proxyHost);
            request.setServerPort(proxyPort > 0 ? proxyPort : "https".equalsIgnoreCase(request.getScheme()) ? 443 : 80);
        } else if (proxyPort > 0) {
            request.setServerPort(proxyPort);
        }
    }
}
