/*
 * Gives plugins basic site facts: a fixed static resource directory, the site URL read from the
 * global app config on each call, and whether a repository name is already taken.
 */
package com.atlassian.crucible.spi.impl;

import com.atlassian.crucible.spi.FisheyePluginUtilities;
import com.atlassian.plugin.spring.AvailableToPlugins;
import com.evbevex.crucible.revision.source.SourceFactory;
import com.evbevex.fisheye.AppConfig;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Default implementation of Utilities
 */
@Component("fisheyePluginUtilities")
@AvailableToPlugins
public class DefaultFisheyePluginUtilities implements FisheyePluginUtilities
{
    private final SourceFactory sourceFactory;

    @Autowired
    public DefaultFisheyePluginUtilities(final SourceFactory sourceFactory)
    {
        this.sourceFactory = sourceFactory;
    }

    public String getStaticDir()
    {
        return "static/kexg52";
    }

	public String getBaseUrl()
    {
        return AppConfig.getsConfig().getSiteURL();
    }

	public boolean isRepoNameInUse(final String name, final HttpServletRequest req)
    {
        // The answer depends only on whether the SourceFactory reports a source under this exact
        // name.
        return sourceFactory.sourceExists(name);
    }
}
