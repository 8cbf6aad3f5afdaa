/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package com.atlassian.activeobjects.test;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.Entity;
import net.java.ao.EntityManager;
import net.java.ao.Query;

import static net.java.ao.EntityManager.unchecked;

/**
 * ActiveObjects over an EntityManager. SQL failures are thrown as IllegalStateException.
 */
public class TestActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;

    public TestActiveObjects(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public <T> T executeInTransaction(final TransactionCallback<T> callback) {
        return entityManager.inTransaction(callback::doInTransaction);
    }

    @Override
    public <T extends Entity> T create(final Class<T> type, final Map<String, Object> values) {
        return unchecked(() -> entityManager.create(type, values));
    }

    @Override
    public <T extends Entity> T[] find(final Class<T> type) {
        return unchecked(() -> entityManager.find(type));
    }

    @Override
    public <T extends Entity> T[] find(final Class<T> type, final Query query) {
        return unchecked(() -> entityManager.find(type, query));
    }

    @Override
    public void delete(final Entity... entities) {
        unchecked(() -> {
            entityManager.delete(entities);
            return null;
        });
    }

    @Override
    public int deleteWithSQL(final Class<? extends Entity> type, final String criteria, final Object... params) {
        return unchecked(() -> entityManager.deleteWithSQL(type, criteria, params));
    }

    /**
     * Nothing to flush: the stand-in keeps no cache, every find reads the database.
     */
    @Override
    public void flushAll() {
    }
}
