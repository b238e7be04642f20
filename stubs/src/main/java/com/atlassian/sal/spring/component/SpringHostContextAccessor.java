/*
 * Spring must call setApplicationContext before getComponentsOfType is used. Each doInTransaction
 * runs the callback in a new TransactionTemplate with default settings and returns the callback's
 * result.
 */
package com.atlassian.sal.spring.component;

import com.atlassian.sal.spi.HostContextAccessor;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stand-in for the shared access layer's Spring host context
 * (com.atlassian.sal.spring.component.SpringHostContextAccessor): components are the Spring
 * context's beans, and callbacks run inside a transaction of the given transaction manager.
 */
public class SpringHostContextAccessor implements HostContextAccessor, ApplicationContextAware {
    private final PlatformTransactionManager transactionManager;
    private ApplicationContext applicationContext;

    public SpringHostContextAccessor(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public <T> Map<String, T> getComponentsOfType(Class<T> iface) {
        return applicationContext.getBeansOfType(iface);
    }

    public Object doInTransaction(final HostTransactionCallback callback) {
        return new TransactionTemplate(transactionManager).execute(new TransactionCallback<Object>() {
            public Object doInTransaction(TransactionStatus status) {
                return callback.doInTransaction();
            }
        });
    }
}
