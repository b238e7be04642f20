package com.atlassian.plugin.descriptors.servlet;

import com.atlassian.plugin.AutowireCapablePlugin;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.StateAware;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.dom4j.Element;

/**
 * Stand-in for the plugin framework's servlet module descriptor
 * (com.atlassian.plugin.descriptors.servlet.ServletModuleDescriptor): a servlet class with its
 * url-pattern elements, registered with the servlet module manager while enabled. The servlet is
 * built by an autowire-capable plugin, otherwise by its no-argument constructor and then
 * autowireObject.
 */
public abstract class ServletModuleDescriptor extends AbstractModuleDescriptor<HttpServlet> implements StateAware {
    private List<String> paths = new ArrayList<String>();

    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        for (Iterator i = element.elementIterator("url-pattern"); i.hasNext();) {
            paths.add(((Element) i.next()).getTextTrim());
        }
    }

    public List<String> getPaths() {
        return Collections.unmodifiableList(paths);
    }

    public HttpServlet getModule() {
        if (plugin instanceof AutowireCapablePlugin) {
            return ((AutowireCapablePlugin) plugin).autowire(getModuleClass());
        }
        HttpServlet servlet;
        try {
            servlet = getModuleClass().newInstance();
        } catch (Exception e) {
            throw new PluginParseException("Cannot create servlet " + moduleClassName, e);
        }
        autowireObject(servlet);
        return servlet;
    }

    public void enabled() {
        getServletModuleManager().addServletModule(this);
    }

    public void disabled() {
        getServletModuleManager().removeServletModule(this);
    }

    protected abstract void autowireObject(Object object);

    protected abstract ServletModuleManager getServletModuleManager();
}
