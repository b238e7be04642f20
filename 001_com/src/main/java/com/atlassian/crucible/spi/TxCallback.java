/*
 * Unit of work run inside a Spring transaction; it receives the TransactionStatus and may throw
 * any exception.
 */
package com.atlassian.crucible.spi;

import org.springframework.transaction.TransactionStatus;

public interface TxCallback<T> {
    T doInTransaction(TransactionStatus status) throws Exception;
}
