package com.atlassian.fisheye.plugin.webresource;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceIntegration;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("webResourceIntegration")
public class FisheyeWebResourceIntegration implements WebResourceIntegration
{
    private PluginAccessor pluginAccessor;
    /**
     * One map per thread, created on that thread's first call to getRequestCache.
     */
    private ThreadLocal<Map> requestCache = new ThreadLocal<Map>();

    /**
     * Static, so every instance reads the context path set on the current thread.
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
        Map map = requestCache.get();
        if (map == null)
        {
            map = new HashMap();
            requestCache.set(map);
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

    /**
     * Must be called on the serving thread before getBaseUrl, which throws otherwise.
     */
    public static void setContextPath(String contextPath)
    {
        contextPathThreadLocal.set(contextPath);
    }

    public String getBaseUrl()
    {
        // The base URL is just the context path, for example "/fisheye", not a full URL.
        String contextPath = contextPathThreadLocal.get();
        if (contextPath == null)
        {
            throw new Error("Null contextPath");
        }
        return contextPath;
    }
}
