package com.atlassian.sal.spi;

import java.util.Map;

/**
 * Stand-in for the shared access layer's host context interface
 * (com.atlassian.sal.spi.HostContextAccessor): host components by type, and running work in a
 * host transaction.
 */
public interface HostContextAccessor {
    <T> Map<String, T> getComponentsOfType(Class<T> iface);

    Object doInTransaction(HostTransactionCallback callback);

    interface HostTransactionCallback {
        Object doInTransaction();
    }
}
