/*
 * Stand-in for the spring-scanner annotations: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.plugin.spring.scanner.annotation.imports;

/**
 * Marks a constructor parameter that the host application provides. No behaviour.
 */
public @interface ComponentImport {
}
