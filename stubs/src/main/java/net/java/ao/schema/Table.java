/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The name of the table that holds an entity.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String value();
}
