/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The column of this getter is looked up often. The stand-in creates no index for it.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexed {
}
