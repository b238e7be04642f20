package com.atlassian.plugin.webresource;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the plugin framework's web-resource module descriptor
 * (com.atlassian.plugin.webresource.WebResourceModuleDescriptor): the module's resource elements,
 * name to location in the plugin; it has no module object.
 */
public class WebResourceModuleDescriptor extends AbstractModuleDescriptor<Void> {
    private final Map<String, String> resources = new LinkedHashMap<String, String>();

    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        for (Iterator i = element.elementIterator("resource"); i.hasNext();) {
            Element r = (Element) i.next();
            resources.put(r.attributeValue("name"), r.attributeValue("location"));
        }
    }

    public String getResourceLocation(String name) {
        return resources.get(name);
    }

    public Void getModule() {
        return null;
    }
}
