/*
 * Stand-in for atlassian-annotations: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.annotations.tenancy;

/**
 * Documents whether a field holds data of one tenant or of all. No behaviour.
 */
public @interface TenantAware {
    TenancyScope value();

    String comment() default "";
}
