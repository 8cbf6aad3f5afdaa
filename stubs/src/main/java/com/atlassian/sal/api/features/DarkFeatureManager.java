/*
 * Stand-in for SAL's dark feature manager: only what this project calls, written from its callers. Not the library's code.
 */
package com.atlassian.sal.api.features;

/**
 * Tells whether a dark feature is switched on. The host application provides it.
 */
public interface DarkFeatureManager {
    boolean isFeatureEnabledForCurrentUser(String featureKey);
}
