/*
 * Maps module type names found in plugin descriptors to descriptor classes, and creates descriptor
 * instances through the Fisheye Spring context rather than through the base factory. The
 * constructor registers the type table once; getModuleDescriptor then looks a type up in that
 * table and instantiates the class it finds.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.fisheye.plugin.descriptor.FisheyeServletModuleDescriptor;
import com.atlassian.fisheye.plugin.descriptor.GutterRendererModuleDescriptor;
import com.atlassian.fisheye.plugin.descriptor.ListenerModuleDescriptor;
import com.atlassian.fisheye.plugin.descriptor.SCMModuleDescriptor;
import com.atlassian.plugin.DefaultModuleDescriptorFactory;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.evbevex.fisheye.config.SpringContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Extends {@link DefaultModuleDescriptorFactory} to add Fisheye-specific descriptors
 */
@Component("moduleDescriptorFactory")
public class FisheyeModuleDescriptorFactory extends DefaultModuleDescriptorFactory {

    public FisheyeModuleDescriptorFactory() {
        // Keys are the element names a plugin declares, such as scm or gutter-renderer, and values
        // are class names that are resolved to classes later.
        Map<String, String> descriptorMap = new HashMap<String, String>();
        descriptorMap.put("servlet", FisheyeServletModuleDescriptor.class.getName());
        descriptorMap.put("web-resource", WebResourceModuleDescriptor.class.getName());
        descriptorMap.put("scm", SCMModuleDescriptor.class.getName());
        descriptorMap.put("listener", ListenerModuleDescriptor.class.getName());
        descriptorMap.put("gutter-renderer", GutterRendererModuleDescriptor.class.getName());
        setModuleDescriptors(descriptorMap);
    }

    @Override
    public ModuleDescriptor getModuleDescriptor(String type) throws PluginParseException, IllegalAccessException, InstantiationException, ClassNotFoundException {
        Class moduleDescriptorClazz = getModuleDescriptorClass(type);
        // A null lookup becomes a PluginParseException naming the type; for example, type foo
        // yields the message Cannot find ModuleDescriptor class for plugin of type 'foo'.
        if (moduleDescriptorClazz == null) {
            throw new PluginParseException("Cannot find ModuleDescriptor class for plugin of type '" + type + "'.");
        }

        return (ModuleDescriptor) SpringContext.createComponent(moduleDescriptorClazz);
    }
}
