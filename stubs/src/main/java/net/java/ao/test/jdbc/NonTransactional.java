/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao.test.jdbc;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a test whose writes are committed. Every test of the stand-in gets a database of its own,
 * so this has no behaviour.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NonTransactional {
}
