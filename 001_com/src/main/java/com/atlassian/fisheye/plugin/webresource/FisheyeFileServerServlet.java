/*
 * Serves plugin files through the base file server servlet. Request paths are decoded with Jetty's
 * URI utilities, download strategies are created through the application's Spring context, and
 * content types come from the servlet context's MIME mapping.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.servlet.BaseFileServerServlet;
import com.atlassian.plugin.servlet.DownloadStrategy;
import com.evbevex.fisheye.config.SpringContext;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.URIUtil;

public class FisheyeFileServerServlet extends BaseFileServerServlet
{
    public String getDecodedPathInfo(HttpServletRequest httpServletRequest)
    {
        return URIUtil.decodePath(httpServletRequest.getPathInfo());
    }

    protected DownloadStrategy instantiateDownloadStrategy(Class downloadStrategyClass)
    {
        // Strategies are built as Spring components rather than by plain reflection.
        DownloadStrategy strategy = (DownloadStrategy) SpringContext.createComponent(downloadStrategyClass);
        return strategy;
    }

    protected String urlDecode(String url)
    {
        return URIUtil.decodePath(url);
    }

    protected String getContentType(String location)
    {
        String contentType = getServletContext().getMimeType(location);
        // Locations with no known MIME mapping fall back to a generic binary type.
        if (contentType == null) return "application/octet-stream";

        return contentType;
    }
}
