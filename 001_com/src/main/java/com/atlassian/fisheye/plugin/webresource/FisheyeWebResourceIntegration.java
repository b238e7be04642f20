/*
 * Supplies the plugin web resource framework with the plugin accessor, a per-request cache, fixed
 * counter and build values, and a base URL. The cache map is stored as an attribute on the current
 * request, taken from the request filter, so it lasts exactly as long as that request. The base
 * URL comes from a thread-local that setContextPath must have filled on the current thread before
 * getBaseUrl is called.
 */
package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceIntegration;
import com.evbevex.fisheye.web.filters.TotalityFilter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("webResourceIntegration")
public class FisheyeWebResourceIntegration implements WebResourceIntegration
{
    private PluginAccessor pluginAccessor;
    /**
     * The attribute of the request being served that holds its cache, created on the request's
     * first call to getRequestCache.
     */
    private static final String REQUEST_CACHE = FisheyeWebResourceIntegration.class.getName() + ".requestCache";

    /**
     * Static and per thread, so all instances share it; a value set on a thread stays until it is
     * overwritten there.
     */
    private static ThreadLocal<String> contextPathThreadLocal = new ThreadLocal<String>();

    @Autowired
    public FisheyeWebResourceIntegration(PluginAccessor pluginAccessor)
    {
        this.pluginAccessor = pluginAccessor;
    }

    public PluginAccessor getPluginAccessor()
    {
        return pluginAccessor;
    }

    public Map getRequestCache()
    {
        HttpServletRequest request = TotalityFilter.getRequest();
        // Created on the first call; later calls in the same request return the same map.
        Map map = (Map) request.getAttribute(REQUEST_CACHE);
        if (map == null)
        {
            map = new HashMap();
            request.setAttribute(REQUEST_CACHE, map);
        }
        return map;
    }

    public String getSystemCounter()
    {
        return "1";
    }

    public String getSystemBuildNumber()
    {
        return "build-375";
    }

    public static void setContextPath(String contextPath)
    {
        contextPathThreadLocal.set(contextPath);
    }

    public String getBaseUrl()
    {
        String contextPath = contextPathThreadLocal.get();
        if (contextPath == null)
        {
            // Throws an Error, not an exception, when setContextPath has not been called on this
            // thread.
            throw new Error("Null contextPath");
        }
        return contextPath;
    }
}
