package com.evbevex.fisheye.config;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

/**
 * The code's way to its Spring beans: the bootstrap context named in beanRefContext.xml, shared
 * with Run and the web application's parent context.
 */
public class SpringContext {
    public static final String BOOTSTRAP_CONTEXT = "com.atlassian.fisheye.bootstrapContext";

    private static ApplicationContext context;

    public static synchronized ApplicationContext getContext() {
        if (context == null) {
            BeanFactoryLocator bfl = ContextSingletonBeanFactoryLocator.getInstance();
            BeanFactory factory = bfl.useBeanFactory(BOOTSTRAP_CONTEXT).getFactory();
            context = (ApplicationContext) factory;
        }
        return context;
    }

    public static Object getComponent(String name) {
        return getContext().getBean(name);
    }

    /**
     * A new instance of the class with its dependencies injected, constructor arguments included.
     */
    public static Object createComponent(Class<?> cls) {
        return getContext().getAutowireCapableBeanFactory().createBean(cls, AutowireCapableBeanFactory.AUTOWIRE_AUTODETECT, false);
    }
}
