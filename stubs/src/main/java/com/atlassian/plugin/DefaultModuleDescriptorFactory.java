/*
 * Maps module element names to descriptor classes, which are loaded as soon as they are set; a
 * name with no entry gives null from both getters.
 */
package com.atlassian.plugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the plugin framework's map-based module descriptor factory
 * (com.atlassian.plugin.DefaultModuleDescriptorFactory): module element names map to descriptor
 * class names, loaded through this factory's class loader.
 */
public class DefaultModuleDescriptorFactory implements ModuleDescriptorFactory {
    private final Map<String, Class> moduleDescriptorClasses = new HashMap<String, Class>();

    public void setModuleDescriptors(Map<String, String> moduleDescriptorClassNames) {
        for (Map.Entry<String, String> e : moduleDescriptorClassNames.entrySet()) {
            try {
                moduleDescriptorClasses.put(e.getKey(), Class.forName(e.getValue(), true, getClass().getClassLoader()));
            } catch (ClassNotFoundException ex) {
                throw new PluginParseException("Cannot load module descriptor class " + e.getValue(), ex);
            }
        }
    }

    public Class getModuleDescriptorClass(String type) {
        return moduleDescriptorClasses.get(type);
    }

    public boolean hasModuleDescriptor(String type) {
        return moduleDescriptorClasses.containsKey(type);
    }

    public ModuleDescriptor getModuleDescriptor(String type) throws PluginParseException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        Class c = getModuleDescriptorClass(type);
        return c == null ? null : (ModuleDescriptor) c.newInstance();
    }
}
