/*
 * Stand-in for Active Objects: a small working replacement on JDBC and H2, with only what this
 * project calls, written from its callers. Not the library's code.
 */
package net.java.ao;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * On a getter returning an array of entities: the rows whose getter named by reverse refers to
 * this one.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface OneToMany {
    String reverse();
}
