/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao.test;

import java.util.UUID;

import net.java.ao.EntityManager;

/**
 * Base class of database tests. JUnit makes a new instance for every test, so every test gets an
 * entityManager on a fresh in-memory H2 database.
 */
public abstract class ActiveObjectsIntegrationTest {
    protected final EntityManager entityManager = new EntityManager("jdbc:h2:mem:" + UUID.randomUUID());
}
