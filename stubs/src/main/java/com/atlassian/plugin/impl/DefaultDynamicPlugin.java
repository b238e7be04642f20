package com.atlassian.plugin.impl;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptorFactory;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the plugin framework's plugin class and its descriptor parser
 * (com.atlassian.plugin.impl.DefaultDynamicPlugin, com.atlassian.plugin.parsers.XmlDescriptorParser):
 * a plugin read from an atlassian-plugin.xml descriptor whose classes come from one class loader.
 * Each module element becomes a descriptor from the module descriptor factory; elements the
 * factory does not know are skipped.
 */
public class DefaultDynamicPlugin implements Plugin {
    private static final Logger log = Logger.getLogger(DefaultDynamicPlugin.class);

    private final ClassLoader classLoader;
    private String key;
    private String name;
    private final Map<String, ModuleDescriptor<?>> modules = new LinkedHashMap<String, ModuleDescriptor<?>>();

    public DefaultDynamicPlugin(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public void parse(InputStream descriptor, ModuleDescriptorFactory moduleDescriptorFactory) throws PluginParseException {
        Document doc;
        try {
            doc = new SAXReader().read(descriptor);
        } catch (DocumentException e) {
            throw new PluginParseException("Cannot parse plugin descriptor: " + e.getMessage(), e);
        }
        Element root = doc.getRootElement();
        key = root.attributeValue("key");
        if (key == null || key.length() == 0) {
            throw new PluginParseException("Plugin descriptor has no key");
        }
        name = root.attributeValue("name", key);
        for (Iterator i = root.elementIterator(); i.hasNext();) {
            Element e = (Element) i.next();
            String type = e.getName();
            // This stub skips plugin-info and resource elements without reading them, so the
            // plugin gets no version, vendor, description or plugin-level resources; the library's
            // descriptor parser turns plugin-info into the plugin's information and resource
            // elements into its resources.
            if ("plugin-info".equals(type) || "resource".equals(type)) {
                continue;
            }
            if (!moduleDescriptorFactory.hasModuleDescriptor(type)) {
                log.warn("Plugin " + key + ": unknown module type '" + type + "' skipped");
                continue;
            }
            ModuleDescriptor<?> md;
            try {
                md = moduleDescriptorFactory.getModuleDescriptor(type);
            } catch (PluginParseException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new PluginParseException("Cannot create module descriptor for '" + type + "'", ex);
            }
            md.init(this, e);
            if (modules.containsKey(md.getKey())) {
                throw new PluginParseException("Plugin " + key + " has two modules with key " + md.getKey());
            }
            modules.put(md.getKey(), md);
        }
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Collection<ModuleDescriptor<?>> getModuleDescriptors() {
        return Collections.unmodifiableCollection(modules.values());
    }

    public ModuleDescriptor<?> getModuleDescriptor(String key) {
        return modules.get(key);
    }

    public <T> Class<T> loadClass(String clazz, Class callingClass) throws ClassNotFoundException {
        return (Class<T>) Class.forName(clazz, true, classLoader);
    }

    public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
    }

    public String toString() {
        return key;
    }
}
