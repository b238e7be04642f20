/*
 * Exposes Spring beans to plugins by type and runs host transaction callbacks directly, without
 * opening any transaction. Spring injects the application context through setApplicationContext
 * after construction, and getComponentsOfType relies on that injection having already happened.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.sal.spi.HostContextAccessor;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Fisheye implementation of {@link HostContextAccessor}
 */
@AvailableToPlugins(HostContextAccessor.class) // make this available to plugins
public class FisheyeHostContextAccessor implements HostContextAccessor, ApplicationContextAware {

    private ApplicationContext applicationContext;

    public <T> Map<String, T> getComponentsOfType(Class<T> tClass) {
        return applicationContext.getBeansOfType(tClass);
    }

    /**
     * The callback's result is returned unchanged, and no transaction boundary is set up around
     * it.
     */
    public Object doInTransaction(HostTransactionCallback hostTransactionCallback) {
        return hostTransactionCallback.doInTransaction();
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
