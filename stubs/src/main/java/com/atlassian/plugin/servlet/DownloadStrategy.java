package com.atlassian.plugin.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the plugin framework's file server strategy
 * (com.atlassian.plugin.servlet.DownloadStrategy): serves the request paths it matches.
 */
public interface DownloadStrategy {
    boolean matches(String urlPath);

    void serveFile(BaseFileServerServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
