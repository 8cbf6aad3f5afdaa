/*
 * Stand-in for the spring-scanner annotations: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.plugin.spring.scanner.annotation.export;

/**
 * Marks a component that is exported to other plugins, under the given interfaces. No behaviour.
 */
public @interface ExportAsService {
    Class<?>[] value() default {};
}
