/*
 * Builds the single HostContextAccessor that Spring registers as hostContextAccessor, choosing a
 * transaction-aware implementation when the context holds a transaction manager. Spring injects
 * the context first and then calls getObject, which inspects the context and lets its bean factory
 * construct the chosen class.
 */
package com.atlassian.fisheye.plugin;

import com.atlassian.plugin.spring.AvailableToPlugins;
import com.atlassian.sal.spi.HostContextAccessor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Factory for the Fisheye {@link HostContextAccessor}; supports transactions when a transaction manager is available
 */
@AvailableToPlugins(HostContextAccessor.class)
// make this available to plugins
@Component("hostContextAccessor")
public class FisheyeHostContextAccessorFactory implements ApplicationContextAware, FactoryBean {
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }


    public Object getObject() throws Exception {
        Class implementationClass;

        // If we have a transaction support, use the CrucibleHostContextAccessor
        if (applicationContext.getBeansOfType(PlatformTransactionManager.class).size() > 0)
            implementationClass = CrucibleHostContextAccessor.class;
        else
            implementationClass = FisheyeHostContextAccessor.class;

        // Constructor autowiring lets the bean factory supply the transaction manager that
        // CrucibleHostContextAccessor's constructor requires; the true flag asks for a dependency
        // check.
        return applicationContext.getAutowireCapableBeanFactory().createBean(implementationClass,
                AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR,
                true);
    }

    public Class getObjectType() {
        return HostContextAccessor.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
