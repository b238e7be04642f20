/*
 * Servlet module descriptor that records whether the module's XML element sets adminLevel to
 * system and exposes that through isAdminPlugin. It receives its servlet module manager by Spring
 * setter injection. Object autowiring for version 1 servlet plugins is refused with an exception.
 */
package com.atlassian.fisheye.plugin.descriptor;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.servlet.ServletModuleDescriptor;
import com.atlassian.plugin.descriptors.servlet.ServletModuleManager;

import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;

public class FisheyeServletModuleDescriptor extends ServletModuleDescriptor
{
    private ServletModuleManager servletModuleManager;

    /**
     * Stays false unless init finds adminLevel equal to system; any other value or a missing
     * attribute leaves it false.
     */
    private boolean adminPlugin = false;

    public void init(Plugin plugin, Element element) throws PluginParseException
    {
        // The parent parses the element first, and the admin flag is read afterwards.
        super.init(plugin, element);

        if ("system".equals(element.attributeValue("adminLevel")))
        {
            adminPlugin = true;
        }
    }

    protected void autowireObject(Object object)
    {
        //autowiring is not supported in version 1 servlet plugins.
        throw new UnsupportedOperationException("version 1 servlet plugins are not supported.");
    }

    protected ServletModuleManager getServletModuleManager()
    {
        return servletModuleManager;
    }

    @Autowired
    public void setServletModuleManager(ServletModuleManager servletModuleManager)
    {
        this.servletModuleManager = servletModuleManager;
    }

    public boolean isAdminPlugin()
    {
        return adminPlugin;
    }
}
