/*
 * Stand-in for the applinks application id: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.applinks.api;

/**
 * The id of an application.
 */
public class ApplicationId {
    private final String id;

    public ApplicationId(final String id) {
        this.id = id;
    }

    public String get() {
        return id;
    }
}
