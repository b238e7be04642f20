package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;

import org.dom4j.Element;

/**
 * Stand-in for the plugin framework's base module descriptor
 * (com.atlassian.plugin.descriptors.AbstractModuleDescriptor): reads the module element's key,
 * name and class attributes; the class is loaded through the plugin.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected Plugin plugin;
    protected String key;
    protected String name;
    protected String moduleClassName;
    protected Class<T> moduleClass;

    public void init(Plugin plugin, Element element) throws PluginParseException {
        this.plugin = plugin;
        this.key = element.attributeValue("key");
        if (key == null || key.length() == 0) {
            throw new PluginParseException("Module '" + element.getName() + "' of plugin " + plugin.getKey() + " has no key");
        }
        // Only the key, name and class attributes are read in this stub; the library's descriptor
        // also reads the module element's description, parameters and resources.
        this.name = element.attributeValue("name");
        this.moduleClassName = element.attributeValue("class");
        if (moduleClassName != null) {
            try {
                moduleClass = plugin.loadClass(moduleClassName, getClass());
            } catch (ClassNotFoundException e) {
                throw new PluginParseException("Cannot load module class " + moduleClassName + " of " + getCompleteKey(), e);
            } catch (LinkageError e) {
                throw new PluginParseException("Cannot load module class " + moduleClassName + " of " + getCompleteKey(), e);
            }
        }
    }

    public abstract T getModule();

    public String getCompleteKey() {
        return getPluginKey() + ":" + key;
    }

    public String getPluginKey() {
        return plugin.getKey();
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Class<T> getModuleClass() {
        return moduleClass;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public String toString() {
        return getCompleteKey();
    }
}
