package com.atlassian.plugin.osgi.hostcomponents;

import com.atlassian.plugin.AutowireCapablePlugin;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Stand-in for the plugin framework's provider of host components to plugins
 * (com.atlassian.plugin.osgi.hostcomponents.HostComponentProvider). With no OSGi container, it
 * builds plugin module objects through the host's Spring context, injecting host beans; without
 * a context it calls the no-argument constructor.
 */
public class HostComponentProvider implements ApplicationContextAware {
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public <T> T autowire(Class<T> clazz, AutowireCapablePlugin.AutowireStrategy strategy) {
        if (applicationContext == null) {
            try {
                return clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
            }
        }
        int mode;
        switch (strategy) {
            case AUTOWIRE_BY_NAME:
                mode = AutowireCapableBeanFactory.AUTOWIRE_BY_NAME;
                break;
            case AUTOWIRE_BY_TYPE:
                mode = AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE;
                break;
            default:
                mode = AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR;
        }
        return (T) applicationContext.getAutowireCapableBeanFactory().createBean(clazz, mode, false);
    }
}
