package com.evbevex.fisheye.web.jetty;

import org.mortbay.jetty.LocalConnector;

/**
 * Renders pages of the web application in-process, through the server's local connector, without
 * a network socket.
 */
public class JspRenderer {
    private final FishEyeWebApplicationContext webapp;
    private final LocalConnector connector;

    public JspRenderer(FishEyeWebApplicationContext webapp, LocalConnector connector) {
        this.webapp = webapp;
        this.connector = connector;
    }
}
