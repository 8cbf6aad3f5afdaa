/*
 * Runtime-retained annotation for resource classes or methods whose value holds an array of dark
 * feature keys.
 */
package com.atlassian.fusion.aci.rest.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresDarkFeature {
    String[] value();
}
