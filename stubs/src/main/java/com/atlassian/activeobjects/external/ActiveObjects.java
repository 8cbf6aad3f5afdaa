/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * The plugin's access to its tables. The host application provides it.
 */
public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends Entity> T create(Class<T> type, Map<String, Object> values);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] find(Class<T> type, Query query);

    void delete(Entity... entities);

    int deleteWithSQL(Class<? extends Entity> type, String criteria, Object... params);

    void flushAll();
}
