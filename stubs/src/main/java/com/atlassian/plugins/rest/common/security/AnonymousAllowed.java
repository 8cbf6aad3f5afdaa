/*
 * Stand-in for the REST plugin's security annotations: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.plugins.rest.common.security;

/**
 * Marks a resource method that needs no logged-in user. No behaviour.
 */
public @interface AnonymousAllowed {
}
