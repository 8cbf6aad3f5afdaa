/*
 * Stand-in for SAL's transaction callback: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.sal.api.transaction;

/**
 * Work to run inside one transaction.
 */
public interface TransactionCallback<T> {
    T doInTransaction();
}
