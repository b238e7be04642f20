/*
 * Each GET path is tried against the one strategy class listed, which the subclass instantiates
 * per request; with no match the response is 404.
 */
package com.atlassian.plugin.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the plugin framework's file server servlet
 * (com.atlassian.plugin.servlet.BaseFileServerServlet): hands each GET to the first download
 * strategy that matches its decoded path; nothing matching gives 404.
 */
public abstract class BaseFileServerServlet extends HttpServlet {
    private static final Class[] DOWNLOAD_STRATEGIES = {PluginResourceDownload.class};

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String path = getDecodedPathInfo(req);
        for (Class c : DOWNLOAD_STRATEGIES) {
            DownloadStrategy strategy = instantiateDownloadStrategy(c);
            if (strategy.matches(path)) {
                strategy.serveFile(this, req, resp);
                return;
            }
        }
        resp.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public abstract String getDecodedPathInfo(HttpServletRequest httpServletRequest);

    protected abstract DownloadStrategy instantiateDownloadStrategy(Class downloadStrategyClass);

    protected abstract String urlDecode(String url);

    protected abstract String getContentType(String location);
}
